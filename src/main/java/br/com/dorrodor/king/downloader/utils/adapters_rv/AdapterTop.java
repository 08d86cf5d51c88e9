/*
 * Binds CardWithVersoes items into rows whose layout, bound fields and tap target all depend on
 * the tipo given at construction. onCreateViewHolder picks a layout by tipo, and the holder looks
 * up its views and, for the music types, prepares a toolbar menu. onBindViewHolder fills text and
 * image and wires the click, toolbar and long-press handlers. click then sends the host Main
 * activity to a screen chosen by the same tipo. The list is kept by reference and shared by add,
 * getItemCount and getSectionName, which supplies 1-based numbers or first letters to the
 * fast-scroll bar.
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

public class AdapterTop extends RecyclerView.Adapter<AdapterTop.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private Activity mContext;
    private int tipo;
    /**
     * Passed to Control.setFoto and Control.setOptionsSavePlaylist for each bound row.
     */
    Fragment fragment;

    /**
     * Kept by reference, not copied: changes made by the caller or by add show up here, and
     * getItemCount treats null as empty.
     */
    private List<CardWithVersoes> mListMostrado;
    private LayoutInflater mLayoutInflater;

    /**
     * A non-static inner class, so its constructor reads the adapter's tipo; only MUS, VERSOES and
     * HISTORICO holders get a toolbar, and for every other type toolbar stays null.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtSubTitle, txtPosition;
        public ImageView imageView;
        public View view;
        public LinearLayout llCor;
        public Toolbar toolbar;

        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.ivCard);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            llCor = (LinearLayout) view.findViewById(R.id.llCor);

            // The MUS, VERSOES and HISTORICO layouts are given a toolbar here, as their bind code
            // reads holder.toolbar; MUS finds it in card_recomendado.
            if (tipo == Constants.MUS || tipo == Constants.VERSOES || tipo == Constants.HISTORICO) {
                toolbar = (Toolbar) view.findViewById(R.id.tbCard);
                // HISTORICO discards the tbCard lookup, uses the tb toolbar instead and forces it
                // visible.
                if (tipo == Constants.HISTORICO){
                    toolbar = (Toolbar) view.findViewById(R.id.tb);
                    toolbar.setVisibility(View.VISIBLE);
                }
                // This repeats the outer test, so it holds for all three types: each gets the
                // item_card_music menu with the delete item hidden.
                if (tipo == Constants.MUS || tipo == Constants.HISTORICO || tipo == Constants.VERSOES) {
                    toolbar.inflateMenu(R.menu.item_card_music);
                    toolbar.getMenu().findItem(R.id.itemExcluir).setVisible(false);
                }
                // Runs after the menu is inflated, so findItem can find the download entry.
                toolbar.getMenu().findItem(R.id.itemBaixar).setVisible(true);
            }
            this.view = view;
        }
    }

    public AdapterTop(Activity context, Fragment fragment, List<CardWithVersoes> list, int tipo) {
        this.mListMostrado = list;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.tipo = tipo;
        this.fragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MyViewHolder holder;
        // Every branch builds the same holder and only the layout differs; a tipo not listed falls
        // back to item_playlist, like PLAYLISTS.
        if (tipo == Constants.MUS){
            View view = mLayoutInflater.inflate(R.layout.card_recomendado, parent, false);
            holder = new MyViewHolder(view);
        }else if (tipo == Constants.VERSOES || tipo == Constants.HISTORICO){
            View view = mLayoutInflater.inflate(R.layout.item_music_suggested, parent, false);
            holder = new MyViewHolder(view);
        }else if (tipo == Constants.ART) {
            View view = mLayoutInflater.inflate(R.layout.item_artista_main, parent, false);
            holder = new MyViewHolder(view);
        } else if (tipo == Constants.PLAYLISTS) {
            View view = mLayoutInflater.inflate(R.layout.item_playlist, parent, false);
            holder = new MyViewHolder(view);
        } else if (tipo == 654) {
            View view = mLayoutInflater.inflate(R.layout.item_playlist2, parent, false);
            holder = new MyViewHolder(view);
        } else {
            View view = mLayoutInflater.inflate(R.layout.item_playlist, parent, false);
            holder = new MyViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(AdapterTop.MyViewHolder holder, final int position) {

        // Read once and captured by the listeners, so a tap acts on the card bound now even if the
        // list changes later.
        final CardWithVersoes finalCard = mListMostrado.get(position);


        // tipo 654 binds only the title and the full-size photo from getFoto; the other branches
        // use getFotoSmall.
        if (tipo == 654){
            holder.txtTitle.setText(finalCard.getTitulo());
            Control.setFoto(finalCard.getFoto(), holder.imageView, fragment,true);
        }else if (tipo == Constants.MUS || tipo == Constants.HISTORICO || tipo == Constants.VERSOES) {
            try {
                holder.txtPosition.setVisibility(View.GONE);
            }catch (Exception e){}
            holder.txtTitle.setText(finalCard.getTitulo());
            holder.txtSubTitle.setText(finalCard.getSubTitulo());

            // Cards whose idMusica equals "app" hide the add-to-playlist and favourite menu items;
            // the null check comes first, so cards without an id skip this.
            if (finalCard.idMusica != null && finalCard.idMusica.equals("app")){
                holder.toolbar.getMenu().findItem(R.id.itemAdPlaylist).setVisible(false);
                holder.toolbar.getMenu().findItem(R.id.itemAddFav).setVisible(false);
            }

            Control.setFoto(finalCard.getFotoSmall(), holder.imageView, fragment,true);
        } else {

            // The subtitle is written first and, for ALB, PLAYLISTS and RADIO, overwritten below
            // so the two fields swap: txtSubTitle shows the title and txtTitle the subtitle. Other
            // types leave txtTitle unset.
            holder.txtSubTitle.setText(finalCard.getSubTitulo());
            if (tipo == Constants.ALB || tipo == Constants.PLAYLISTS || tipo == Constants.RADIO) {
                holder.txtSubTitle.setText(finalCard.getTitulo());
                holder.txtTitle.setText(finalCard.getSubTitulo());
            }
            if (tipo == Constants.GENERO) {
                holder.txtTitle.setVisibility(View.GONE);
            }

            Control.setFoto(finalCard.getFotoSmall(), holder.imageView, fragment,true);
        }

        // position is the bind-time index handed to click, where the music types use it as the
        // starting entry for the player.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil.log("click", "clickTopZ");
                click(position, finalCard);
            }
        });


        // Toolbar options and the long-press menu are attached only for MUS, HISTORICO and
        // VERSOES; other types get neither.
        if (tipo == Constants.MUS || tipo == Constants.HISTORICO || tipo == Constants.VERSOES) {
            Control.setOptionsSavePlaylist(holder.toolbar, holder.view, mLayoutInflater, fragment, finalCard, false, null, 1,null);
            setOnLongClick(holder.view, finalCard);
        }
    }

    private void setOnLongClick(View view, final CardWithVersoes musica) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A new dialog builder is created on every long press, bound to the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setItems(Constants.optionsOnLongClick, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // which is the index into Constants.optionsOnLongClick: 0
                                // downloads, 1 and 2 open the playlist chooser with mode 0 or 1,
                                // and any other index does nothing.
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
                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });
    }

    /**
     * Routes a tap to a screen based on tipo. MUS, HISTORICO and VERSOES hand the whole list and
     * the position to the player.
     */
    public void click(int position, CardWithVersoes musica) {

        if (tipo == Constants.MUS ||  tipo == Constants.HISTORICO || tipo == Constants.VERSOES) {
            ((Main) mContext).itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(mContext, mListMostrado, position, tipo,null,false), false, true, false);
        } else {
            // ART opens screen id 44, built from the card title alone.
            if (tipo == Constants.ART) {
                ((Main) mContext).itemClicado(-1, 44, FragControl.getWebFrag(musica.getTitulo()), true, false, true);
            } else if (tipo == Constants.GENERO) {

                // The whole card is passed as a Parcelable argument under the key "genero".
                GeneroFrag generoFrag = new GeneroFrag();
                Bundle bundle = new Bundle();
                bundle.putParcelable("genero",musica);
                generoFrag.setArguments(bundle);
                ((Main) mContext).itemClicado(-1, Constants.GENEROFRAG, generoFrag, true, false, false);

            } else if (tipo == Constants.PLAYLISTS) {

                // PLAYLISTS and 654 both build the discography screen with the PLAYLISTS flag, but
                // 654 registers it under id 654 instead of DISCOGRAFIAFRAG.
                AlertUtil.log("click", "alb");
                ((Main) mContext).itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(musica, null, Constants.PLAYLISTS), true, false, true);
            }else if (tipo == 654){

                ((Main) mContext).itemClicado(-1, 654, FragControl.getDiscografiaFrag(musica, null, Constants.PLAYLISTS), true, false, true);
            }else if (tipo == Constants.RADIO) {

                // RADIO passes its own tipo as the flag; any other remaining type, such as ALB,
                // falls through to the ALBNET flag.
                AlertUtil.log("click", "alb");
                ((Main) mContext).itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(musica, null, tipo), true, false, true);

            } else {
                ((Main) mContext).itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(musica, null, Constants.ALBNET), true, false, true);
            }
        }
    }


    public void add(CardWithVersoes musicaCard) {
        // Appends to the shared list and notifies only the new last position: with 10 cards, the
        // new one is inserted at index 10.
        mListMostrado.add(musicaCard);
        notifyItemInserted(mListMostrado.size() - 1);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        if (mListMostrado == null) {
            return 0;
        } else
            return mListMostrado.size();
    }

    @Override
    public String getSectionName(int position) {
        String letra;

        // Lists other than genres label the scroll bubble with the 1-based rank: position 0 shows
        // "1" and position 9 shows "10".
        if (tipo != Constants.GENERO) {
            letra = "" + (position + 1);
        } else {
            // Genre lists use the first character of the title; if that throws, for example on a
            // null or empty title, the subtitle's first character is used instead, and a failure
            // there propagates.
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
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position and onCreateViewHolder runs once per row; the layout still comes from tipo, not
        // from this value.
        return position;
    }

}
