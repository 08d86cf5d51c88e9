/*
 * Lists the entries of a folder view, where a card with a null subtitle is a directory and any
 * other card is a music file. getItemViewType sorts each entry into one of two layouts.
 * onBindViewHolder sends directory taps to the openDirListener callback with the entry's link and
 * sends music taps to the player. Null entries are dropped from the list after the layout pass.
 * add and remove change the shared list in place and notify the RecyclerView by index.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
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
import br.com.dorrodor.king.downloader.interfaces.AsyncResponse;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.util.List;

public class AdapterFile  extends RecyclerView.Adapter<AdapterFile.MyViewHolder> {

    private LayoutInflater mLayoutInflater;
    private List<CardWithVersoes> mListMostrado;
    /**
     * Receives the link of a tapped directory through processFinish; the adapter itself loads
     * nothing.
     */
    private AsyncResponse openDirListener;
    private Activity mContext;
    private Fragment fragment;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView txtTitle, txtSubTitle, txtPosition;
        public LinearLayout llCor;
        public View view;

        public MyViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.ivCard);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            llCor = (LinearLayout) view.findViewById(R.id.llCor);

            this.view = view;
        }
    }

    public AdapterFile(Activity context, Fragment fragment, List<CardWithVersoes> data, AsyncResponse openDirListener) {
        mListMostrado = data;
        this.fragment = fragment;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.openDirListener = openDirListener;
    }

    @Override
    public AdapterFile.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
        // getItemViewType returns only 0 or 1, so one of the two cases below always assigns vh.
        AdapterFile.MyViewHolder vh = null;

        View view;

        switch(viewType) {

            case 0:
                AlertUtil.log("MyViewHolder", "1");
                view = mLayoutInflater
                        .inflate(R.layout.item_file_dir, parent, false);
                vh = new MyViewHolder(view);
                break;
            case 1:
                AlertUtil.log("MyViewHolder", "2");
                view = mLayoutInflater
                        .inflate(R.layout.item_music, parent, false);
                vh = new MyViewHolder(view);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final AdapterFile.MyViewHolder holder, final int position) {
        final CardWithVersoes file = mListMostrado.get(position);

        // A null entry is removed once the layout pass is over, as the RecyclerView takes no change
        // while laying out. The holder is still left unbound for this pass.
        if(file == null) {
            StaticValues.getInstance().getDurationHandler().post(new Runnable() {
                @Override
                public void run() {
                    // getAdapterPosition is read when the runnable runs, so the index reflects any
                    // changes made since the bind.
                    remove(holder.getAdapterPosition());
                }
            });
        } else {
            holder.txtTitle.setText(file.getTitulo());

            // A null subtitle means a directory, the same test that gives type 0 in
            // getItemViewType.
            if(file.getSubTitulo() == null) {
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertUtil.log("click", "DirClick");
                        // The link is passed on as is; the listener decides what opening the
                        // directory does.
                        openDirListener.processFinish(file.getLink());
                    }
                });
                // The folder icon is set first, then the entry's photo is handed to
                // Control.setFoto.
                holder.imageView.setImageResource(R.drawable.dir_icon);
                Control.setFoto(file.getFoto(), holder.imageView, fragment, true);
            } else {
                holder.txtSubTitle.setText(file.getSubTitulo());

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The player gets the whole list with the position bound here, in the MUS
                        // mode used for songs.
                        AlertUtil.log("click", "clickTopZ");
                        ((Main)mContext).itemClicado(
                                -1,
                                Constants.PLAYERFRAG,
                                FragControl.getPlayerFrag(mContext, mListMostrado, position, Constants.MUS, null, false),
                                false,
                                true,
                                false);
                    }
                });

                // Music rows here have no card toolbar, so null is passed in its place.
                Control.setOptionsSavePlaylist(null, holder.view, mLayoutInflater, fragment, file, false, null, 1, null);
                setOnLongClick(holder.view, file);
            }
        }
    }

    private void setOnLongClick(final View v, final CardWithVersoes musica) {
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setItems(Constants.optionsOnLongClick, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            Control.download(musica, mContext, 0);
                        }
                        else {
                            if (which == 1) {
                                Control.showPlayLists(0, mContext, musica, false);
                            }
                            else {
                                if (which == 2) {
                                    Control.showPlayLists(1, mContext, musica, false);
                                }
                            }
                        }
                    }
                });
                AlertUtil.showAlert(builder, mContext);

                return true;
            }
        });
    }

    /**
     * Null cards are ignored, so add never puts a null entry in the list. A new card goes at the
     * end, and only its index is notified.
     */
    public void add(CardWithVersoes card) {
        if(card != null) {
            mListMostrado.add(card);
            notifyItemInserted(mListMostrado.size() - 1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This uses the same null-subtitle test as onBindViewHolder. The two must agree, or a
        // directory row would get the music layout. A null entry, removed at bind, takes the
        // directory layout.
        if(mListMostrado.get(position) == null || mListMostrado.get(position).getSubTitulo() == null)
            return 0;
        else
            return 1;
    }

    /**
     * position is an int, so this removes by index, not by object. An out-of-range index, such as
     * -1 from getAdapterPosition on a holder that is no longer bound, throws. The exception is
     * caught and printed, and the list and view stay unchanged.
     */
    public void remove(int position) {
        try {
            mListMostrado.remove(position);
            notifyItemRemoved(position);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Null entries are counted until the posted removal takes them out; the list itself must
        // not be null.
        return mListMostrado.size();
    }
}
