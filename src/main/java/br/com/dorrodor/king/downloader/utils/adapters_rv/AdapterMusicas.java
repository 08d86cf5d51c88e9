/*
 * Shows a list of CardWithVersoes songs, each row with title, subtitle, photo and a card toolbar,
 * and gives the fast-scroll bar a section name per row. A tap opens a video player when the link
 * contains "/videos" and otherwise the player over the whole list at that row. A long press opens
 * a dialog built from the favorites, playlist, delete and edit strings; when a delete empties the
 * list the screen backs out and opens the playlists or my-music screen. The playlist flag picks
 * which choices are offered and must be set before holders are created, as MyViewHolder reads it
 * in its constructor.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.fragmentactivity.PlaylistsFrag;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AdapterMusicas extends RecyclerView.Adapter<AdapterMusicas.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {
    private Fragment fragment;
    private List<CardWithVersoes> cardList;
    /**
     * When true, binds offer the three-entry choice set ending in delete-from-playlist and new
     * holders show that toolbar item.
     */
    public boolean playlist = false;
    private LayoutInflater mLayoutInflater;
    /**
     * Overwritten on every bind and shared by all rows; the listeners take it as a local or
     * parameter at bind time instead of reading this field later.
     */
    CardWithVersoes musica;

    public AdapterMusicas(Fragment fragment, List<CardWithVersoes> cardList) {
        mLayoutInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragment = fragment;
        this.cardList = cardList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = mLayoutInflater.inflate(R.layout.item_music, viewGroup, false);
        return new MyViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        musica = cardList.get(position);

        holder.txtTitle.setText(musica.getTitulo());
        holder.txtSubTitle.setText(musica.getSubTitulo());

        // The photo is loaded only when the layout gave an ivCard view.
        if (holder.imageView != null) {
            Control.setFoto(musica.getFoto(), holder.imageView, fragment, true);
            AlertUtil.log("urlImage4", "" + musica.getFoto());
        }


        // The final copy keeps this row's song for the click, whatever musica holds by the time
        // the user taps.
        final CardWithVersoes clicked = musica;
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null link falls through to the audio player branch.
                if (clicked.getLink() != null && clicked.getLink().contains("/videos")) {
                    List<CardWithVersoes> cards = new ArrayList<>();
                    cards.add(clicked);

                    ((Main) fragment.getActivity()).itemClicado(-1, 928, FragControl.getVideoPlayer(position, cards), true, false, false);

                } else {
                    ((Main) fragment.getActivity()).itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(fragment.getContext(), cardList, position, Constants.MUSDCARD, null, false), false, true, false);
                }
            }
        });

        // The dialog index picks the action, so this order is the contract with setOnLongClick: 0
        // and 1 go to showPlayLists, 2 deletes, and 3 exists only in the non-playlist set, where
        // it is edit.
        CharSequence[] options;
        if (playlist) {
            options = new CharSequence[]{
                    fragment.getString(R.string.add_aos_favoritos),
                    fragment.getString(R.string.add_aos_playlist),
                    fragment.getString(R.string.deletar_da_playlist)
            };
        } else {
            options = new CharSequence[]{
                    fragment.getString(R.string.add_aos_favoritos),
                    fragment.getString(R.string.add_aos_playlist),
                    fragment.getString(R.string.excluir),
                    fragment.getString(R.string.editar)
            };
        }

        // Receives the bind-time position and this adapter.
        Control.setOptionsSavePlaylist(holder.toolbar, holder.view, mLayoutInflater, fragment, musica, false, options, position, this);

        // The long-click acts on the row's position at the time of the choice, so inserts or
        // removals without a rebind do not leave it a stale index.
        setOnLongClick(holder, holder.view, musica, options);


    }

    /** Backs out of a pushed screen; a root screen stays, as Back there would close the app. */
    private void voltar() {
        Main main = (Main) fragment.getActivity();
        if (main.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            main.onBackPressed();
        }
    }

    /**
     * Each dialog index maps to one action; delete paths take the row out through remove or
     * Control.delete, then an empty adapter sends the user off this screen.
     */
    private void setOnLongClick(final MyViewHolder holder, View view, final CardWithVersoes musica, final CharSequence[] options) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext());
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        int position = holder.getAdapterPosition();
                        // Index 3 means edit or delete depending on what this row's options
                        // hold at that slot.
                        if (i == 3) {
                            if (options[3].equals(fragment.getString(R.string.editar))) {
                                Control.editarMusica(fragment, musica, AdapterMusicas.this, position);
                            } else {
                                // The row is removed only if the DAO calls did not throw, since
                                // remove sits inside the try.
                                try {
                                    DAO dao = new DAO(fragment.getContext());
                                    dao.deleteItemPlayliste(musica, "", true);
                                    dao.close();

                                    remove(position);

                                    // When the last song is removed, a pushed screen backs out
                                    // and the playlists list opens.
                                    if (getItemCount() == 0) {
                                        voltar();
                                        ((Main) fragment.getActivity()).itemClicado(R.id.itemPlaylists, Constants.PLAYLISTS, new PlaylistsFrag(), false, true, false);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (i == 2) {
                            if (playlist) {
                                try {
                                    DAO dao = new DAO(fragment.getContext());
                                    dao.deleteItemPlayliste(musica, "", true);
                                    dao.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Here remove sits outside the try, so the row goes even when the
                                // DAO call threw.
                                remove(position);

                                if (getItemCount() == 0) {
                                    voltar();
                                    ((Main) fragment.getActivity()).itemClicado(R.id.itemPlaylists, Constants.PLAYLISTS, new PlaylistsFrag(), false, true, false);
                                }
                            } else {
                                AlertUtil.log("linkExcluir", musica.getLink());
                                // The empty check right after sees only rows that Control.delete
                                // took out before returning.
                                Control.delete(fragment.getActivity(), musica, position, AdapterMusicas.this);
                                if (getItemCount() == 0) {
                                    voltar();
                                    ((Main) fragment.getActivity()).itemClicado(R.id.itemMinhasMusicas, Constants.MUSICAS_DO_CARTAO, FragControl.getMMusicasFrag(false), false, true, false);
                                }
                            }
                        } else if (i == 1) {
                            // Here i is 1, so this is the index-0 call with 1 as its first
                            // argument.
                            Control.showPlayLists(i, fragment.getActivity(), musica, false);
                        } else if (i == 4) {
                            Control.editarMusica(fragment, musica, AdapterMusicas.this, position);
                        } else if (i == 0) {
                            Control.showPlayLists(0, fragment.getActivity(), musica, false);
                        }
                    }
                });

                AlertUtil.showAlert(builder, fragment.getActivity());


                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return cardList.size();
    }

    public List getList() {
        return cardList;
    }

    public void add(int pos, CardWithVersoes musica) {
        cardList.add(pos, musica);
        notifyItemInserted(pos);

    }

    public void remove(int position) {
        cardList.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only at the same
        // position index and the toolbar state set in MyViewHolder stays with that index.
        return position;
    }

    @Override
    public String getSectionName(int position) {

        // Worked cases: "3 Doors" parses "3" and gives "#"; "(Live)" fails the parse and, not
        // being a letter, gives "#"; an empty or null title throws before charSection changes, so
        // "#" is checked and returned; a letter goes through removerAcentos.
        String charSection = "#";

        try {
            charSection = cardList.get(position).getTitulo().substring(0, 1);
            // titles starting with a digit go under "#"
            Integer.parseInt(charSection);
            return "#";

        } catch (Exception e) {
            e.printStackTrace();

            if (!Character.isLetter(charSection.charAt(0))) {
                charSection = "#";
            } else {
                charSection=Control.removerAcentos(charSection);
            }
        }
        return charSection;
    }

    /**
     * Reads the playlist flag once, at creation, so changing it later leaves the toolbars of
     * existing holders as they were.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView txtTitle, txtSubTitle;
        public ImageView imageView;
        public View view;
        public Toolbar toolbar;

        public MyViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.ivCard);
            toolbar = (Toolbar) view.findViewById(R.id.tbCard);

            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);

            toolbar.inflateMenu(R.menu.item_card_music);

            if (playlist) {
                toolbar.getMenu().findItem(R.id.itemDeleteDaPlaylist).setVisible(true);
            }

            // The edit item is shown on every row's menu whatever the flag holds.
            toolbar.getMenu().findItem(R.id.itemEditar).setVisible(true);

            this.view = view;
        }
    }
}
