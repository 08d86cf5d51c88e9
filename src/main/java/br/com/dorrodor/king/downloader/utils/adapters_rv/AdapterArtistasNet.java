/*
 * Shows online result cards for songs, artists, albums, playlists, genres and history in one
 * adapter whose behaviour is fixed by tipo at construction. tipo picks the row layout, which views
 * get text or a photo, and whether the song toolbar menu and long-press dialog are installed. It
 * also picks which fragment a tap opens through Main.itemClicado. Songs and history open the
 * player with the whole list and the tapped index; the other kinds open artist, genre or
 * discography fragments. The fast-scroll label is the row number, except for genres, which use the
 * card's first character.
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

public class AdapterArtistasNet extends RecyclerView.Adapter<AdapterArtistasNet.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private List<CardWithVersoes> mListMostrado;
    private LayoutInflater mLayoutInflater;
    private Activity mContext;
    /**
     * Compared against Constants.MUS, ART, ALB, PLAYLISTS, GENERO and HISTORICO; it is set once,
     * so one adapter serves one kind of list.
     */
    private int tipo;
    private Fragment fragment;

    public AdapterArtistasNet(Activity mContext, Fragment fragment, List<CardWithVersoes> mListMostrado, int tipo) {
        this.mListMostrado = mListMostrado;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = mContext;
        this.tipo = tipo;
        this.fragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // MUS uses item_music_art and ART uses item_artista_main; PLAYLISTS, like every other
        // tipo, gets item_playlist.
        if(tipo == Constants.MUS){
            View view = mLayoutInflater.inflate(R.layout.item_music_art, parent, false);
            return new MyViewHolder(view);
        }
        if(tipo == Constants.ART){
            View view = mLayoutInflater.inflate(R.layout.item_artista_main, parent, false);
            return new MyViewHolder(view);
        }
        if(tipo == Constants.PLAYLISTS){
            View view = mLayoutInflater.inflate(R.layout.item_playlist, parent, false);
            return new MyViewHolder(view);
        }

        View view = mLayoutInflater.inflate(R.layout.item_playlist, parent, false);

        return new MyViewHolder(view);

    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View view;
        public TextView txtTitle,txtSubTitle,txtPosition;
        public LinearLayout llCor;
        public Toolbar toolbar;

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.ivCard);
            txtSubTitle = (TextView) itemView.findViewById(R.id.txtSubTitle);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtPosition = (TextView) itemView.findViewById(R.id.txtPosition);
            llCor = (LinearLayout) itemView.findViewById(R.id.llCor);

            // Only song rows get the toolbar: it is made visible and given the item_card_music
            // menu, with itemExcluir hidden and itemBaixar shown. For any other tipo, toolbar
            // stays null.
            if(tipo == Constants.MUS) {
                toolbar = (Toolbar) itemView.findViewById(R.id.tb);
                toolbar.setVisibility(View.VISIBLE);
                toolbar.inflateMenu(R.menu.item_card_music);
                toolbar.getMenu().findItem(R.id.itemExcluir).setVisible(false);
                toolbar.getMenu().findItem(R.id.itemBaixar).setVisible(true);
            }

            view = itemView;
        }

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        final CardWithVersoes finalCard = mListMostrado.get(position);
        // Song rows show title, subtitle and a 1-based number, so position 0 shows "1", and they
        // load no photo.
        if(tipo == Constants.MUS) {
            holder.txtTitle.setText(finalCard.getTitulo());
            holder.txtSubTitle.setText(finalCard.getSubTitulo());
            holder.txtPosition.setText(""+(position + 1));
        }else{
            holder.txtSubTitle.setText(finalCard.getSubTitulo());
            // Albums and playlists swap the fields: the title text goes into the subtitle view,
            // replacing what was just set, and the subtitle text goes into the title view.
            if(tipo == Constants.ALB || tipo == Constants.PLAYLISTS){
                holder.txtSubTitle.setText(finalCard.getTitulo());
                holder.txtTitle.setText(finalCard.getSubTitulo());
            }
            if(tipo == Constants.GENERO){
                holder.txtTitle.setVisibility(View.GONE);
            }
            Control.setFoto(finalCard.getFotoSmall(),holder.imageView,fragment,true);
        }

        // position is captured per bind, so a tap routes with the index the row had when it was
        // last bound.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil.log("click","clickTopZ");
                    click(position,finalCard);
            }
        });
        // Song and history rows also get the save-to-playlist toolbar options and the long-press
        // dialog.
        if(tipo == Constants.MUS || tipo == Constants.HISTORICO ){
            Control.setOptionsSavePlaylist(holder.toolbar, holder.view, mLayoutInflater, fragment, finalCard, false, null, 1, null);
            setOnLongClick(holder.view,finalCard);
        }

    }

    /**
     * The dialog items come from Constants.optionsOnLongClick. Index 0 downloads the card, and 1
     * and 2 call Control.showPlayLists with mode 0 and 1. Returning true consumes the long press,
     * so the click listener does not also fire.
     */
    private void setOnLongClick(View view, final CardWithVersoes musica){
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setItems(Constants.optionsOnLongClick, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0){
                            Control.download(musica, mContext, 0);
                        }else if(which == 1){
                            Control.showPlayLists(0,mContext,musica,false);
                        }else if(which == 2){
                            Control.showPlayLists(1,mContext,musica,false);
                        }
                    }
                });

                AlertUtil.showAlert(builder, mContext);
                return true;
            }
        });
    }

    /**
     * Routes a tap by tipo. Songs and history pass the whole shown list and the index to the
     * player, so tapping the third song passes position 2. Artists go to the artist fragment built
     * from the card.
     */
    public void click(int position, CardWithVersoes finalCard) {
        if(tipo == Constants.MUS || tipo == Constants.HISTORICO ) {
                ((Main) mContext).itemClicado(-1, Constants.PLAYERFRAG,
                        FragControl.getPlayerFrag(mContext, mListMostrado, position,
                                tipo, null, false), false, true, false);

        }else if(tipo == Constants.ART){
             ((Main) mContext).itemClicado(-1, Constants.ARTISTAFRAG,
                    (FragControl.getArtistaFlag2(finalCard, false)), true, false, true);

        }else if(tipo == Constants.GENERO){

            // A fresh GeneroFrag is made for each tap, with the card as a Parcelable under
            // "genero" in its arguments.
            GeneroFrag generoFrag = new GeneroFrag();
            Bundle args = new Bundle();
            args.putParcelable("genero",finalCard);
            generoFrag.setArguments(args);

             ((Main)mContext).itemClicado(-1, Constants.GENEROFRAG,generoFrag,true,false,false);


        }else if(tipo == Constants.PLAYLISTS){
            // Playlists pass their own tipo to getDiscografiaFrag, while ALB and any other tipo
            // pass Constants.ALBNET in the branch below.
            AlertUtil.log("click","alb");
            ((Main) mContext).itemClicado(-1, Constants.DISCOGRAFIAFRAG,
                    FragControl.getDiscografiaFrag(finalCard, null, tipo),
                    true, false, true);
        }else{
            ((Main) mContext).itemClicado(-1, Constants.DISCOGRAFIAFRAG,
                    FragControl.getDiscografiaFrag(finalCard, null, Constants.ALBNET),
                    true, false, true);

        }
    }

    /**
     * Appends and announces only the last index: a list of 5 grows to 6, and row 5 is inserted.
     */
    public void add(CardWithVersoes item) {
        mListMostrado.add(item);
        notifyItemInserted(mListMostrado.size() - 1);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound.
        if(mListMostrado == null){
            return 0;
        }else{
            return mListMostrado.size();
        }

    }

    /**
     * For any tipo but GENERO the label is the 1-based row number, so row 0 shows "1". Genre rows
     * use the title's first character, falling back to the subtitle when the title is null or
     * empty. If the subtitle also fails, the exception reaches the caller.
     */
    @Override
    public String getSectionName(int position) {
        String letra = "" + (position + 1);
        if (tipo != Constants.GENERO) {
            return letra;
        }
        try {
            letra = mListMostrado.get(position).getTitulo().substring(0, 1);
        }catch (Exception e){
            letra = mListMostrado.get(position).getSubTitulo().substring(0, 1);
        }
        return letra;
    }

    /**
     * Returning the position gives every row its own view type, so a holder is reused only for the
     * same row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
