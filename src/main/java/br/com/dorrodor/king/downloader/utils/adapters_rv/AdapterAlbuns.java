/*
 * Lists albums as item_playlist cards showing artist and album name, and gives the fast-scroll bar
 * one section letter per row. Tapping a card asks the Main activity to open the album's song list,
 * built by FragControl.getMusicasPlaylist. The album list is shared by reference with the caller.
 * add inserts into it and notifies the RecyclerView so the two stay in step.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.Album;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class AdapterAlbuns extends RecyclerView.Adapter<AdapterAlbuns.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private List<Album> albuns;
    private LayoutInflater mLayoutInflater;
    private Activity mContext;
    public boolean playlist  = false;
    Fragment fragment;

    public AdapterAlbuns(Activity mContext,Fragment fragment, List<Album> albuns) {
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = mContext;
        this.albuns = albuns;
        this.fragment = fragment;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_playlist, parent, false);
        return new MyViewHolder(view);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public View view;
        public TextView txtTitle,txtSubTitle;
        public Toolbar toolbar;

        public MyViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.ivCard);
            toolbar = (Toolbar) itemView.findViewById(R.id.tbCard);
            txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            txtSubTitle = (TextView) itemView.findViewById(R.id.txtSubTitle);

            view = itemView;
        }

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        final Album album = albuns.get(position);
        holder.txtTitle.setText(album.artista);
        holder.txtSubTitle.setText(album.nome);
        // Without a photo URL the album id is passed to setFoto as text; albumId 42 becomes "42".
        String url = album.foto == null? ""+album.albumId : album.foto;
        Control.setFoto(url,holder.imageView,fragment,true);


        // The tap rereads albuns at the bound position, so it opens whichever album sits there
        // when clicked.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    ((Main) mContext).itemClicado(-1, Constants.MUSICAS_PLAYLIST,
                            FragControl.getMusicasPlaylist(albuns.get(position), null, null, 0,false),
                                true, false,false);


            }
        });


    }

    @Override
    public int getItemCount() {
        return albuns.size();
    }

    /**
     * Returns the same list the adapter reads, not a copy, so changes made through it need a
     * notify call.
     */
    public List getList(){
        return albuns;
    }

    /**
     * position must lie between 0 and the list size; the notify lets the RecyclerView add just the
     * new row.
     */
    public void add(int position, Album item) {
        albuns.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * A leading digit maps to "#": "1989" gives "1", parseInt succeeds and letra becomes "#". Any
     * other first character makes parseInt throw. The catch keeps a letter after
     * Control.removerAcentos, and any symbol, such as "(", becomes "#". A null or empty name
     * throws at substring while letra is still "#". Then charAt(0) is '#', not a letter, so the
     * result is "#".
     */
    @Override
    public String getSectionName(int position) {
        String letra = "#";
        try {
            letra = albuns.get(position).nome.substring(0, 1);
            Integer.parseInt(letra);
            letra = "#";
        }catch (Exception e){
            e.printStackTrace();
            char primeira = letra.charAt(0);
            if(Character.isLetter(primeira)){
                letra = Control.removerAcentos(letra);
            }else{
                letra = "#";
            }
        }
        return letra;
    }

    /**
     * Each position gets its own view type, so a holder is reused only for the row at the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


}
