/*
 * Shows a list of video cards in a RecyclerView, each row with a title, a subtitle and a
 * Glide-loaded image taken from the card's link. The user can play, favourite, add to a playlist,
 * delete, rename or remove a video from a playlist. A tap hands the whole list and the row's
 * position to the Main activity's player. The row toolbar and a long-press dialog both route into
 * acao, which changes the shared list through add and remove so the RecyclerView is told of each
 * change. The fast-scroll bar gets one section label per row from getSectionName.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.GlideApp;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.File;
import java.util.List;

public class AdapterVideos extends RecyclerView.Adapter<AdapterVideos.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {


    /**
     * The list is kept as given, so changes made through add, remove or acao are seen by every
     * other holder of it, and getList returns this same list.
     */
    private List<CardWithVersoes> videos;
    /**
     * Read only in the MyViewHolder constructor, so setting it affects just holders created
     * afterwards; rows already inflated keep their menu.
     */
    public boolean playlist = false;


    LayoutInflater mLayoutInflater;
    private Fragment fragment;

    public AdapterVideos(Fragment fragment, List<CardWithVersoes> videos) {
        // The inflater comes from the fragment's activity, so the fragment must be attached when
        // the adapter is built.
        mLayoutInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
        this.videos = videos;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_video, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final CardWithVersoes video = videos.get(position);
        holder.txtTitle.setText(video.getTitulo());
        holder.txtSubTitle.setText(video.getSubTitulo());

        // A 30% size thumbnail is shown first, then the full image scaled to fit with no fade; the
        // request follows the fragment's lifecycle.
        GlideApp.with(fragment)
                .load(video.getLink())
                .fitCenter()
                .thumbnail(0.3f)
                .dontAnimate()
                .into(holder.imageView);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads the holder's current adapter position, not the bound one, so it
                // still opens the right item after rows above it were added or removed; the player
                // gets the whole list to play from.
                AlertUtil.log("videoL", video.getLink() + "");
                ((Main) fragment.getActivity()).itemClicado(-1, 928, FragControl.getVideoPlayer(holder.getAdapterPosition(), videos), true, false, false);
            }
        });

        setOnLongClick(holder, holder.view, video);
        // The menu also uses the current adapter position, while the card is the one captured at
        // bind time.
        holder.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                acao(item.getItemId(), holder.getAdapterPosition(), video);
                return true;
            }
        });
    }

    /** The action of a row's menu item or long-press option, as the rows of songs have them. */
    private void acao(int item, final int position, final CardWithVersoes video) {
        final Activity activity = fragment.getActivity();
        if (item == R.id.itemAddFav) {
            Control.showPlayLists(0, activity, video, false);
        } else if (item == R.id.itemAdPlaylist) {
            Control.showPlayLists(1, activity, video, false);
        } else if (item == R.id.itemDeleteDaPlaylist) {
            // The DAO is closed right after the delete, and the row then leaves the list through
            // remove, which also notifies the view.
            DAO dao = new DAO(activity);
            dao.deleteItemPlayliste(video, "", true);
            dao.close();
            remove(position);
        } else if (item == R.id.itemExcluir) {
            // Both the file and the MediaStore row whose DATA column equals the card's link are
            // deleted, and the row is removed whatever either delete returns.
            new File(video.getLink()).delete();
            activity.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.DATA + " = ?", new String[]{video.getLink()});
            remove(position);
        } else if (item == R.id.itemEditar) {
            // Editing a video renames its file to the new title.
            final EditText edtTitulo = new EditText(activity);
            edtTitulo.setText(video.getTitulo());
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.editar);
            builder.setView(edtTitulo);
            builder.setNegativeButton(R.string.cancelar, null);
            builder.setPositiveButton(R.string.pronto, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File file = new File(video.getLink());
                    String nome = file.getName();
                    // The new name keeps the old extension. For /x/song.mp4 and the title "New
                    // clip" it is /x/ plus validFileName("New clip") plus ".mp4"; a name with no
                    // dot gets no extension.
                    File novo = new File(file.getParent(), SDCardUtil.validFileName(edtTitulo.getText().toString())
                            + (nome.contains(".") ? nome.substring(nome.lastIndexOf('.')) : ""));
                    // Only a successful rename updates the card, has the media scanner index the
                    // new path and redraws the row. The title stored is the raw text, not the
                    // cleaned file name.
                    if (file.renameTo(novo)) {
                        video.setTitulo(edtTitulo.getText().toString());
                        video.setLink(novo.getAbsolutePath());
                        MediaScannerConnection.scanFile(activity, new String[]{novo.getAbsolutePath()}, null, null);
                        notifyItemChanged(position);
                    }
                }
            });
            AlertUtil.showAlert(builder, activity);
        }
    }

    private void setOnLongClick(final MyViewHolder holder, View view, final CardWithVersoes video) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                // Same options, in the same order, as the rows of songs.
                builder.setItems(new CharSequence[]{fragment.getString(R.string.add_aos_favoritos), fragment.getString(R.string.add_aos_playlist),
                        fragment.getString(R.string.excluir), fragment.getString(R.string.editar)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The array maps the dialog's index to menu ids and must keep the order of
                        // the labels above: the third label, index 2, runs itemExcluir. The
                        // long-press list has no delete-from-playlist entry, so that action is
                        // only on the toolbar.
                        acao(new int[]{R.id.itemAddFav, R.id.itemAdPlaylist, R.id.itemExcluir, R.id.itemEditar}[which], holder.getAdapterPosition(), video);
                    }
                });
                AlertUtil.showAlert(builder, fragment.getActivity());

                // Returning true consumes the long press so the click listener does not also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle;
        public TextView txtSubTitle;
        public ImageView imageView;
        public Toolbar toolbar;
        public View view;

        public MyViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.ivCard);
            toolbar = view.findViewById(R.id.tbCard);
            txtTitle = view.findViewById(R.id.txtTitle);
            txtSubTitle = view.findViewById(R.id.txtSubTitle);

            // Each holder inflates the song card menu. It then makes edit visible always, and
            // delete-from-playlist visible only when playlist was true at creation.
            toolbar.inflateMenu(R.menu.item_card_music);
            if (playlist) {
                toolbar.getMenu().findItem(R.id.itemDeleteDaPlaylist).setVisible(true);
            }
            toolbar.getMenu().findItem(R.id.itemEditar).setVisible(true);

            this.view = view;
        }
    }

    public List getList() {
        return videos;
    }

    /**
     * The position must be from 0 to the list size; inserting and notifying together keep list and
     * view in step.
     */
    public void add(int position, CardWithVersoes video) {
        videos.add(position, video);
        notifyItemInserted(position);
    }

    /**
     * An out-of-range position throws before the view is notified.
     */
    public void remove(int position) {
        videos.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public String getSectionName(int position) {
        // Rows are grouped by the title's first character. A digit parses and gives "#"; anything
        // else lands in the catch, where a letter goes through Control.removerAcentos and any
        // other character gives "#". For "9 Songs" the label is "#", and for "Zoo" it is
        // removerAcentos("Z"). An empty or null title throws before ch changes, so the default "#"
        // is returned.
        String ch = "#";
        try {
            ch = videos.get(position).getTitulo().substring(0, 1);
            Integer.parseInt(ch);
            ch = "#";
        } catch (Exception e) {
            e.printStackTrace();
            if (!Character.isLetter(ch.charAt(0))) {
                ch = "#";
            } else {
                ch = Control.removerAcentos(ch);
            }

        }
        return ch;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
