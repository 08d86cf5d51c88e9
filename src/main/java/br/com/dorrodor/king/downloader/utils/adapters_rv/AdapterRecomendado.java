/*
 * Fills the horizontal strips AdapterMain builds for TOP_DEEZER, TOP_YOUT and RECOMENDADO rows,
 * one card per CardWithVersoes with title, subtitle and photo. Tapping a card opens the player
 * over the whole list at that card's current position, and a long press offers a download and two
 * playlist actions. Null entries get no card content; each is removed after layout through remove,
 * and add refuses null.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.util.List;

public class AdapterRecomendado extends RecyclerView.Adapter<AdapterRecomendado.MyViewHolder> {

    private Activity mContext;
    private android.support.v4.app.Fragment fragment;
    /**
     * Held as given, not copied, so add and remove also change the list the caller passed in;
     * AdapterMain passes an item's itens here.
     */
    private List<CardWithVersoes> mListMostrado;
    private LayoutInflater mLayoutInflater;

    public AdapterRecomendado(Activity context, android.support.v4.app.Fragment fragment, List<CardWithVersoes> mListMostrado) {
        this.mListMostrado = mListMostrado;
        this.fragment = fragment;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mContext = context;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        v = mLayoutInflater.inflate(R.layout.card_recomendado, viewGroup, false);


        return new MyViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        final CardWithVersoes musica = mListMostrado.get(position);

        if (musica == null) {
            // A null entry is removed once the layout pass is over, as the RecyclerView takes no
            // change while laying out; the row stays empty meanwhile.
            StaticValues.getInstance().getDurationHandler().post(new Runnable() {
                @Override
                public void run() {
                    // getAdapterPosition is -1 if the holder was detached before this runs; remove
                    // then throws inside its try and only prints.
                    remove(holder.getAdapterPosition());
                }
            });
        } else {

            try {
                holder.txtPosition.setVisibility(View.GONE);
            } catch (Exception e) {
            }

            holder.txtTitle.setText(musica.getTitulo());
            holder.txtSubTitle.setText(musica.getSubTitulo());


            Control.setFoto(musica.getFoto(), holder.imageView, fragment, true);


            // The position is read at click time, so rows removed earlier do not shift which song
            // plays.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertUtil.log("click", "clickTopZ");
                    ((Main) mContext).itemClicado(-1, Constants.PLAYERFRAG,
                            FragControl.getPlayerFrag(mContext, mListMostrado, holder.getAdapterPosition(), Constants.MUS, null, false), false, true, false);

                }
            });

            Control.setOptionsSavePlaylist(null, holder.view, mLayoutInflater, fragment, musica, false, null, 1, null);


            setOnLongClick(holder.view, musica);

        }
    }

    private void setOnLongClick(View view, final CardWithVersoes musica) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // Dialog index 0 downloads, while 1 and 2 call showPlayLists with 0 and 1, so
                // Constants.optionsOnLongClick must list its strings in that order.
                builder.setItems(Constants.optionsOnLongClick, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == 0) {
                            Control.download(musica, mContext, 0);
                        } else if (i == 1) {
                            Control.showPlayLists(0, mContext, musica, false);
                        } else if (i == 2) {
                            Control.showPlayLists(1, mContext, musica, false);
                        }
                    }
                });

                AlertUtil.showAlert(builder, mContext);

                return true;
            }
        });
    }

    public void add(CardWithVersoes card) {
        // Ignoring null means add never creates the empty rows onBindViewHolder has to clean up.
        if (card == null) {
            return;
        }
        mListMostrado.add(card);
        notifyItemInserted(mListMostrado.size() - 1);
    }


    public void remove(int position) {
        // A -1 or stale position throws before the notify, so the error is printed and the list
        // and view stay unchanged.
        try {
            mListMostrado.remove(position);
            notifyItemRemoved(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return mListMostrado.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtPosition, txtSubTitle;
        public ImageView imageView;
        public View view;
        public LinearLayout llCor;

        public MyViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.ivCard);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);

            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            llCor = (LinearLayout) view.findViewById(R.id.llCor);

            this.view = view;
        }
    }
}
