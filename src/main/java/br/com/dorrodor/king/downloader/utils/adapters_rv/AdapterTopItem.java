/*
 * Binds CardWithVersoes items into rows for a fast-scrolling RecyclerView, choosing the layout,
 * the fields shown and the tap target from the tipo given at construction. The holder prepares a
 * toolbar menu for MUS, VERSOES and HISTORICO. Binding fills text by type, loads the small photo
 * for every row, and adds toolbar options and a long-press menu only for MUS and HISTORICO. click
 * then asks the host Main activity to open the player, artist, genre or discography screen. The
 * list is kept by reference and shared by add, getItemCount and getSectionName.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.fragmentactivity.GeneroFrag;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class AdapterTopItem extends RecyclerView.Adapter<AdapterTopItem.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private Activity mContext;
    private int tipo;
    /**
     * Handed to Control.setFoto and Control.setOptionsSavePlaylist when each row is bound.
     */
    private Fragment fragment;

    /**
     * Not copied: the caller's list is the one add appends to and the one handed to the player,
     * and null counts as empty.
     */
    private List<CardWithVersoes> mListMostrado;
    private LayoutInflater mLayoutInflater;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtSubTitle, txtPosition;
        public ImageView imageView;
        public View view;
        public LinearLayout llCor;
        public Toolbar toolbar;

        /**
         * Runs inside the adapter instance, so it sees tipo; types other than MUS, VERSOES and
         * HISTORICO are left with a null toolbar.
         */
        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.ivCard);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            llCor = (LinearLayout) view.findViewById(R.id.llCor);
            if (tipo == Constants.MUS || tipo == Constants.VERSOES || tipo == Constants.HISTORICO) {
                toolbar = (Toolbar) view.findViewById(R.id.tbCard);
                // For HISTORICO the tb toolbar replaces the tbCard one and is made visible.
                if (tipo == Constants.HISTORICO){
                    toolbar = (Toolbar) view.findViewById(R.id.tb);
                    toolbar.setVisibility(View.VISIBLE);
                }
                // Always true inside the outer test, so every toolbar-bearing type gets the menu
                // with the delete entry hidden.
                if (tipo == Constants.MUS || tipo == Constants.HISTORICO || tipo == Constants.VERSOES) {
                    toolbar.inflateMenu(R.menu.item_card_music);
                    toolbar.getMenu().findItem(R.id.itemExcluir).setVisible(false);
                }
                // Must follow inflateMenu, otherwise findItem would not find the download item.
                toolbar.getMenu().findItem(R.id.itemBaixar).setVisible(true);
            }

            this.view = view;
        }
    }

    public AdapterTopItem(Activity context, Fragment fragment, List<CardWithVersoes> list, int tipo) {
        this.mListMostrado = list;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.tipo = tipo;
        this.fragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Unlisted types, including ALB, RADIO and GENERO, share the item_playlist layout with
        // PLAYLISTS.
        MyViewHolder holder;
        if (tipo == Constants.MUS) {
            View view = mLayoutInflater.inflate(R.layout.card_recomendado, parent, false);
            holder = new MyViewHolder(view);
        } else if (tipo == Constants.VERSOES || tipo == Constants.HISTORICO) {
            View view = mLayoutInflater.inflate(R.layout.item_music_suggested, parent, false);
            holder = new MyViewHolder(view);
        } else if (tipo == Constants.ART) {
            View view = mLayoutInflater.inflate(R.layout.item_artista_main, parent, false);
            holder = new MyViewHolder(view);
        } else if (tipo == Constants.PLAYLISTS) {
            View view = mLayoutInflater.inflate(R.layout.item_playlist, parent, false);
            holder = new MyViewHolder(view);
        } else {
            View view = mLayoutInflater.inflate(R.layout.item_playlist, parent, false);
            holder = new MyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        // Captured by the click listener, so a tap uses this card even if the list changes
        // afterwards.
        final CardWithVersoes finalCard = mListMostrado.get(position);


        // Only MUS and HISTORICO take this branch; VERSOES rows fall into the else branch, which
        // sets only the subtitle, although their holder has a toolbar menu.
        if (tipo == Constants.MUS || tipo == Constants.HISTORICO) {

            try {
                holder.txtPosition.setVisibility(View.GONE);
            }catch (Exception e){

            }
            holder.txtTitle.setText(finalCard.getTitulo());
            holder.txtSubTitle.setText(finalCard.getSubTitulo());

            // An idMusica of "app" hides the add-to-playlist and favourite items; a null idMusica
            // leaves the menu as inflated.
            if (finalCard.idMusica != null && finalCard.idMusica.equals("app")){
                holder.toolbar.getMenu().findItem(R.id.itemAdPlaylist).setVisible(false);
                holder.toolbar.getMenu().findItem(R.id.itemAddFav).setVisible(false);
            }


        } else {

            // For ALB and PLAYLISTS the two texts are swapped right after: the title goes to
            // txtSubTitle and the subtitle to txtTitle; other types leave txtTitle as the layout
            // has it.
            holder.txtSubTitle.setText(finalCard.getSubTitulo());
            if (tipo == Constants.ALB || tipo == Constants.PLAYLISTS) {
                holder.txtSubTitle.setText(finalCard.getTitulo());
                holder.txtTitle.setText(finalCard.getSubTitulo());
            }
            // Genre rows hide the title view.
            if (tipo == Constants.GENERO) {
                holder.txtTitle.setVisibility(View.GONE);
            }

        }
        // Runs after both branches, so every type loads getFotoSmall.
        Control.setFoto(finalCard.getFotoSmall(), holder.imageView, fragment,true);

        // The bind-time position goes to click, which passes it to the player for the music types.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil.log("click", "clickTopZ");
                click(position, finalCard);
            }
        });


        // Toolbar options and the long-press dialog are wired for MUS and HISTORICO only, so
        // VERSOES rows get neither.
        if (tipo == Constants.MUS || tipo == Constants.HISTORICO) {
            Control.setOptionsSavePlaylist(holder.toolbar, holder.view, mLayoutInflater, fragment, finalCard, false,null, 1,null);
            setOnLongClick(holder.view, finalCard);
        }
    }

    private void setOnLongClick(View view, final CardWithVersoes musica) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setItems(Constants.optionsOnLongClick, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // which indexes Constants.optionsOnLongClick: 0 downloads, 1 and 2
                                // open the playlist chooser with mode 0 or 1, and other indexes
                                // are ignored.
                                if (which == 0) {//download
                                    Control.download(musica,mContext,0);
                                } else if (which == 1) {
                                    Control.showPlayLists(0,mContext,musica, false);

                                } else if (which == 2) {
                                    Control.showPlayLists(1,mContext,musica, false);
                                }
                            }
                        }
                );


                AlertUtil.showAlert(builder, mContext);

                // true marks the long press as handled, so no click follows it.
                return true;
            }
        });
    }

    public void click(int position, CardWithVersoes musica) {
        // The player gets the full list and the tapped position, so playback starts at that card
        // within the list.
        if (tipo == Constants.MUS ||  tipo == Constants.HISTORICO ) {
            ((Main) mContext).itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(mContext, mListMostrado, position, tipo,null,false), false, true, false);
        } else {
            // ART opens the artist screen built from the whole card.
            if (tipo == Constants.ART) {
                ((Main) mContext).itemClicado(-1, Constants.ARTISTAFRAG, FragControl.getArtistaFlag2(musica, false), true, false, true);

            } else if (tipo == Constants.GENERO) {

                // The card is passed as a Parcelable argument under the key "genero".
                GeneroFrag generoFrag = new GeneroFrag();
                Bundle bundle = new Bundle();
                bundle.putParcelable("genero",musica);
                generoFrag.setArguments(bundle);
                ((Main) mContext).itemClicado(-1, Constants.GENEROFRAG, generoFrag, true, false, false);

            } else if (tipo == Constants.PLAYLISTS) {

                // PLAYLISTS passes its own tipo as the flag; ALB and every other remaining type
                // use ALBNET.
                AlertUtil.log("click", "alb");
                ((Main) mContext).itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(musica, null, tipo), true, false, true);

            } else {
                ((Main) mContext).itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(musica, null, Constants.ALBNET), true, false, true);
            }
        }
    }


    public void add(CardWithVersoes musicaCard) {
        // The new card is the last item: with 4 cards it is inserted at index 4, and only that row
        // is notified.
        mListMostrado.add(musicaCard);
        notifyItemInserted(mListMostrado.size() - 1);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than an exception.
        if (mListMostrado == null) {
            return 0;
        } else
            return mListMostrado.size();
    }

    @Override
    public String getSectionName(int position) {
        String letra;
        // Non-genre lists show the 1-based rank in the scroll bubble: position 0 becomes "1".
        if (tipo != Constants.GENERO) {
            letra = "" + (position + 1);
        } else {
            // Genre lists show the title's first character, or the subtitle's if reading the title
            // throws; if that also fails, the exception propagates.
            try{
                letra = mListMostrado.get(position).getTitulo().substring(0, 1); //First letter
            }catch (Exception e){
                letra = mListMostrado.get(position).getSubTitulo().substring(0, 1); //First letter
            }
        }
        return letra;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row gets a unique view type, so holders are never shared between positions; the
        // layout is still chosen by tipo.
        return position;
    }

}
