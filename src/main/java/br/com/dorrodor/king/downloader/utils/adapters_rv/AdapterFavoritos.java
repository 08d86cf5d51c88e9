/*
 * Shows a list of saved cards in a RecyclerView. A single tipo value, fixed in the constructor,
 * chooses each row's layout, which fields are bound and what a tap does. onCreateViewHolder
 * inflates the layout for tipo, MyViewHolder looks up its views and sets up a card menu for music,
 * and onBindViewHolder fills in text and photo and attaches the listeners. A tap goes through
 * click, which builds a fragment through FragControl and hands it to the hosting activity, so the
 * activity passed in must be a Main. The card list is held by reference and shared with the
 * caller, and add edits it in place.
 */
package br.com.dorrodor.king.downloader.utils.adapters_rv;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.Album;
import br.com.dorrodor.king.downloader.models.Artista;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

/**
 * Besides feeding rows, it supplies the fast-scroll bubble text through getSectionName.
 */
public class AdapterFavoritos extends RecyclerView.Adapter<AdapterFavoritos.MyViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    private LayoutInflater mLayoutInflater;
    private List<CardWithVersoes> mListMostrado;
    /**
     * Compared against Constants.MUS, ART, PLAYLISTS, GENERO and ALBNET. Any other value gets the
     * playlist layout, only a photo at bind, and the album branch of click.
     */
    private int tipo;
    /**
     * Kept as an Activity but cast to Main in click; it is also the context for the long-press
     * dialog.
     */
    private Activity mContext;
    Fragment fragment;

    /**
     * Inner rather than static, so it reads the adapter's tipo. The constructor sets tipo before
     * any holder can be created.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView txtTitle, txtSubTitle, txtPosition;
        public LinearLayout llCor;
        public Toolbar toolbar;
        public View view;

        public MyViewHolder(View view) {
            super(view);

            imageView = (ImageView) view.findViewById(R.id.ivCard);
            txtSubTitle = (TextView) view.findViewById(R.id.txtSubTitle);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            llCor = (LinearLayout) view.findViewById(R.id.llCor);

            // Only the music layout gets a card toolbar. For other types the toolbar field stays
            // null, and only the music branch of onBindViewHolder reads it.
            if(tipo == Constants.MUS) {
                toolbar = (Toolbar) view.findViewById(R.id.tbCard);
                toolbar.inflateMenu(R.menu.item_card_music);

                // On this list the card menu offers download and not delete.
                toolbar.getMenu().findItem(R.id.itemExcluir).setVisible(false);
                toolbar.getMenu().findItem(R.id.itemBaixar).setVisible(true);
            }

            this.view = view;
        }
    }

    public AdapterFavoritos(Activity context, Fragment fragment, List<CardWithVersoes> data, int tipo) {
        // The caller's list is stored as the same object, so add and any outside change act on one
        // shared list.
        mListMostrado = data;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.tipo = tipo;
        this.fragment = fragment;
    }

    @Override
    public AdapterFavoritos.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
        // viewType is not read here, because getItemViewType returns the position. The layout
        // depends on tipo alone, and any tipo not matched below, ALBNET included, gets
        // item_playlist.
        AdapterFavoritos.MyViewHolder vh = null;
        if(tipo == Constants.MUS) {
            final View view = mLayoutInflater
                    .inflate(R.layout.item_music_suggested, parent, false);

            vh = new AdapterFavoritos.MyViewHolder(view);
        } else {
            if(tipo == Constants.ART) {
                final View view = mLayoutInflater
                        .inflate(R.layout.item_artista_main, parent, false);

                vh = new AdapterFavoritos.MyViewHolder(view);
            } else {
                if(tipo == Constants.PLAYLISTS) {
                    final View view = mLayoutInflater
                            .inflate(R.layout.item_playlist, parent, false);

                    vh = new AdapterFavoritos.MyViewHolder(view);
                } else {
                    if(tipo == Constants.GENERO) {
                        final View view = mLayoutInflater
                                .inflate(R.layout.item_genre, parent, false);

                        vh = new AdapterFavoritos.MyViewHolder(view);
                    } else {
                        final View view = mLayoutInflater
                                .inflate(R.layout.item_playlist, parent, false);

                        vh = new AdapterFavoritos.MyViewHolder(view);
                    }
                }
            }
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(AdapterFavoritos.MyViewHolder holder, final int position) {
        // position is captured for the tap listener when the row is bound, not when it is tapped.
        final CardWithVersoes finalCard = mListMostrado.get(position);

        // Genre rows set only the title and get no photo; every other type reaches Control.setFoto
        // below.
        if(tipo == Constants.GENERO) {
            holder.txtTitle.setText(finalCard.getTitulo());
        } else {
            if(tipo == Constants.MUS) {
                try {
                    holder.txtPosition.setVisibility(View.GONE);
                } catch(Exception e) {
                }
                holder.txtTitle.setText(finalCard.getTitulo());
                holder.txtSubTitle.setText(finalCard.getSubTitulo());

                Control.setOptionsSavePlaylist(holder.toolbar, holder.view, mLayoutInflater, fragment, finalCard, false, null, 1, null);

                // The long-press menu is attached only to music rows.
                setOnLongClick(holder.view, finalCard);
            } else {
                if(tipo == Constants.ART) {
                    // The artist layout shows the card title, the artist's name, in txtSubTitle.
                    holder.txtSubTitle.setText(finalCard.getTitulo());
                } else {
                    // Any tipo outside these branches sets no text at all, only the photo.
                    if(tipo == Constants.ALBNET || tipo == Constants.PLAYLISTS) {
                        holder.txtSubTitle.setText(finalCard.getSubTitulo());
                        holder.txtTitle.setText(finalCard.getTitulo());
                    }
                }
            }

            Control.setFoto(finalCard.getFoto(), holder.imageView, fragment, true);
        }

        // Set again on every bind, replacing the listener left on a reused view.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertUtil.log("click", "clickTopZ");
                click(position, finalCard);
            }
        });
    }

    /**
     * A long press opens a dialog listing Constants.optionsOnLongClick. Item 0 downloads the song,
     * and items 1 and 2 call Control.showPlayLists with mode 0 or 1; any other index does nothing.
     * Returning true consumes the press, so the tap listener does not also fire.
     */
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
     * Opens the screen for a tapped card by building a fragment and passing it to
     * Main.itemClicado. Which fragment is built depends on tipo, and for artists and albums on
     * whether getLinkArtista equals String.valueOf(Constants.ALBNET).
     */
    public void click(int position, CardWithVersoes card) {
        if(tipo == Constants.MUS) {
            // The player fragment receives the whole shown list together with the tapped position.
            Main main = (Main) mContext;
            main.itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(mContext, mListMostrado, position, tipo, null, false), false, true, false);
        } else {
            if(tipo == Constants.ART) {
                // A link equal to the ALBNET code opens the artist fragment for the card.
                // Otherwise an Artista is built from the card's title, photo and id, and its
                // discography opens in ALBSDCARD mode.
                if(card.getLinkArtista().equals(""+ Constants.ALBNET)) {
                    ((Main)mContext).itemClicado(
                            -1, Constants.ARTISTAFRAG,
                            FragControl.getArtistaFlag2(card, false),
                            true,
                            false,
                            true);
                } else {
                    Artista art = new Artista();
                    art.nome = card.getTitulo();
                    art.foto = card.getFoto();
                    art.idArtista = card.idArtista;

                    Main main = (Main) mContext;
                    main.itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(null, art, Constants.ALBSDCARD), true, false, true);
                }
            } else {
                if(tipo == Constants.GENERO) {
                    AlertUtil.log("click", "alb");
                    Main main = (Main) mContext;
                    // The genre's title is passed as the tag for the tag fragment.
                    main.itemClicado(-1, 728, FragControl.getTagFlag(card.getTitulo()), true, false, true);
                } else {
                    if(tipo == Constants.PLAYLISTS) {
                        AlertUtil.log("click", "alb");
                        Main main = (Main) mContext;
                        main.itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(card, null, tipo), true, false, true);
                    } else {
                        // Every remaining tipo, ALBNET included, lands here. With the ALBNET link,
                        // the card itself goes to the discography fragment. With any other link,
                        // or a null one, an Album is built from title, subtitle (as artist) and
                        // idAlbum, and its track list opens.
                        if (card.getLinkArtista() != null && card.getLinkArtista().equals(""+ Constants.ALBNET)) {
                            Main main = (Main) mContext;
                            main.itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(card, null, Constants.ALBNET), true, false, true);
                        } else {
                            Album album = new Album();
                            album.nome = card.getTitulo();
                            album.artista = card.getSubTitulo();
                            album.albumId = card.idAlbum;

                            Main main = (Main) mContext;
                            main.itemClicado(
                                    -1,
                                    Constants.MUSICAS_PLAYLIST,
                                    FragControl.getMusicasPlaylist(
                                            album,
                                            null,
                                            null,
                                            0,
                                            false),
                                    true,
                                    false,
                                    false);
                        }
                    }
                }
            }
        }
    }

    /**
     * position must lie between 0 and the current size, or List.add throws. Notifying only that
     * index lets the view animate a single insertion.
     */
    public void add(int position, CardWithVersoes card) {
        mListMostrado.add(position, card);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty, but the other methods index the list without this check.
        if (mListMostrado == null) {
            return 0;
        }
        return mListMostrado.size();
    }

    @Override
    public String getSectionName(int position) {
        // The bubble shows the first character of the title. If the title is null or empty, the
        // call throws and the subtitle is used instead: a title of "" with subtitle "Rock" gives
        // "R". A failure on the subtitle is not caught.
        String letra = "";

        try {
            letra = mListMostrado.get(position).getTitulo().substring(0, 1);
        } catch(Exception e) {
            letra = mListMostrado.get(position).getSubTitulo().substring(0, 1);
        }

        return letra;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a recycled holder only for a
        // row of the same type.
        return position;
    }
}
