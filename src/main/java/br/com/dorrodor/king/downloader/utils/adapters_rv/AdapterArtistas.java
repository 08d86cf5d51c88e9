/*
 * Lists local artists as item_artista_main cards with name and photo, and gives the fast-scroll
 * bar one section letter per row. A tap asks Main to open the artist's discography from
 * FragControl.getDiscografiaFrag with Constants.ALBSDCARD. The adapter reads the caller's list
 * directly. add inserts into that list and notifies the RecyclerView.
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
import br.com.dorrodor.king.downloader.models.Artista;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class AdapterArtistas extends RecyclerView.Adapter<AdapterArtistas.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private List<Artista> artistas;
    private LayoutInflater mLayoutInflater;
    private Activity mContext;
    public boolean playlist  = false;
    Fragment fragment;

    public AdapterArtistas(Activity mContext, Fragment fragment, List<Artista> artistas) {
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = mContext;
        this.artistas = artistas;
        this.fragment = fragment;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_artista_main, parent, false);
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
        final Artista artista = artistas.get(position);

        // Only the subtitle view gets the name; the title view keeps whatever the layout defines.
        holder.txtSubTitle.setText(artista.nome);


        Control.setFoto(artista.foto,holder.imageView,fragment,true);
        // The +"" lets a null foto be logged as the text "null".
        AlertUtil.log("urlImageArt",artista.foto+"");

        // The tap rereads artistas at the bound position, so it opens whichever artist is there at
        // click time.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                    ((Main) mContext).itemClicado(-1, Constants.DISCOGRAFIAFRAG,
                            FragControl.getDiscografiaFrag(null, artistas.get(position), Constants.ALBSDCARD),
                            true, false, true);


            }
        });


    }

    @Override
    public int getItemCount() {
        return artistas.size();
    }

    /**
     * Hands out the adapter's own list; a caller that changes it must notify the adapter itself.
     */
    public List getList(){
        return artistas;
    }

    /**
     * position must lie between 0 and the list size; only the inserted row is announced.
     */
    public void add(int position, Artista item) {
        artistas.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * "3 Doors" gives "3", which parses, so the section is "#". "Ângela" gives "Â", parseInt
     * throws, and as a letter it goes through Control.removerAcentos. A symbol such as "(" also
     * throws but is not a letter, so it becomes "#". A null or empty name fails at substring,
     * leaving letra as "#", which is not a letter either.
     */
    @Override
    public String getSectionName(int position) {
        String letra = "#";
        try {
            letra = artistas.get(position).nome.substring(0, 1);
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
     * Each position gets its own view type, so holders are never shared between different rows.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }


}
