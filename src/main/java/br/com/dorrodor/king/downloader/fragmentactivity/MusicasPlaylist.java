/*
 * Shows the tracks of one album or of a playlist under a collapsing toolbar, with a floating
 * button that starts the player. onCreateView reads the arguments. For an album it fills cardList
 * through searchSDCard when Control.permitions returns true; otherwise it shows the card list it
 * was passed, or a copy of the shared music list when neither an album nor a list arrives.
 * getIntance binds the views, menu and list layout, and for an album it looks up whether the album
 * is a favourite, keeping the where clause and values that the menu later uses to delete it. The
 * permission callback runs the search again and sets a new adapter, and the floating button opens
 * the player on a random track of cardList.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.Album;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterMusicas;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterTop;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MusicasPlaylist extends Fragment {

    private FastScrollRecyclerView recyclerView;
    View view;
    /**
     * Index into cardList of the card whose picture heads the screen in playlist mode, read from
     * the arguments.
     */
    private int position = 0;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Album album;
    private CardWithVersoes playlist;
    /**
     * False shows a playlist through AdapterTop with the history constant; true shows it through
     * AdapterMusicas, like an album.
     */
    private boolean tipoPlaylist = false;
    /**
     * The tracks shown and handed to the player. It comes from the arguments or the shared music
     * list, and searchSDCard replaces the reference with a new list each time it runs.
     */
    private List<CardWithVersoes> cardList;
    private FloatingActionButton FAB;
    /**
     * Set in getIntance only for an album: the SQL filter and its one bound value that pick this
     * album in the favourites table, used both for the lookup and for the delete.
     */
    private String where;
    private String[] values;
    /**
     * Whether the album is stored as a favourite. It flips on each press of the favourite item and
     * decides its icon.
     */
    private boolean favorito;
    private Activity activity;
    private AdapterMusicas adapterMusicas;
    private Toolbar toolbar;
    private ImageView imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.musicas_do_album, container, false);
        // A click listener makes the root view clickable, so taps on empty space are consumed here
        // and don't reach views beneath the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        activity = getActivity();
        Bundle arguments = getArguments();
        // Arguments are read without a null check, so the fragment must be created with a bundle.
        // When album is absent, playlist must be present, because its title is read below.
        album = arguments.getParcelable("album");
        playlist = arguments.getParcelable("playlist");
        position = arguments.getInt("position");
        tipoPlaylist = arguments.getBoolean("tipoPlaylist");
        cardList = arguments.getParcelableArrayList("cardList");
        // With neither album nor list, the screen works on a copy of the shared music list, so a
        // later reassignment of cardList leaves the shared list alone.
        if (album == null && cardList == null) {

            cardList = new ArrayList<>();
            cardList.addAll(StaticValues.getInstance().musics);
        }
        // Runs after the arguments are read, since getIntance reads album, and before the branches
        // below, which use the toolbar layout, image and list it binds.
        getIntance(view);

        if (album != null) {
            // If Control.permitions returns false, the search does not run here and cardList keeps
            // whatever the arguments gave, which may be null.
            if (Control.permitions(activity, Manifest.permission.READ_EXTERNAL_STORAGE,
                    getString(R.string.storage_mensage_permition_search), Constants.PERMITION_CODE)) searchSDCard();
            collapsingToolbarLayout.setTitle(album.nome);
            // An album without its own picture passes its id as a string, the same form
            // searchSDCard stores as a track's picture.
            Control.setFoto(album.foto == null ? album.albumId + "" : album.foto, imageView, this, true);

            // The adapter is given the list that searchSDCard just assigned, or an empty one while
            // the permission is asked. A search that runs later, from the permission callback,
            // sets an adapter of its own.
            adapterMusicas = new AdapterMusicas(this, cardList != null ? cardList : new ArrayList<CardWithVersoes>());
            adapterMusicas.playlist = true;
            recyclerView.setAdapter(adapterMusicas);
        } else {
            collapsingToolbarLayout.setTitle(playlist.getTitulo());
            try
            {
                // The card at position gives the header image. If that fails, for example position
                // 5 in a three-card list, the first card is tried, and an empty or null list
                // leaves the image unset.
                Control.setFoto(cardList.get(position).getFoto(), imageView, this, true);
            }catch (Exception e){
                try {
                    Control.setFoto(cardList.get(0).getFoto(), imageView, this, true);
                } catch (Exception e1) {
                }
            }
            if (!tipoPlaylist)
                recyclerView.setAdapter(new AdapterTop(activity, this, cardList, Constants.HISTORICO));
            else {
                adapterMusicas = new AdapterMusicas(this, cardList);
                adapterMusicas.playlist = true;
                recyclerView.setAdapter(adapterMusicas);
            }
        }
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.AudioFileInfoOverlayText);
        collapsingToolbarLayout.setCollapsedTitleTextColor(getResources().getColor(R.color.colorAccent));
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(R.color.colorAccent));

        // Starts the player at a random index over the whole list, for example 0 to 9 for ten
        // tracks. On an empty list nextInt throws, and on a null list size throws; the exception
        // is swallowed and position stays 0.
        FAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = 0;
                try {
                    Random rand = new Random();
                    position = rand.nextInt(cardList.size());
                } catch (Exception e) {
                }
                ((Main) getActivity()).itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(activity, cardList, position, Constants.MUSDCARD, null, false), false, true, false);
            }
        });

        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only this screen's storage request code is handled. Each granted READ_EXTERNAL_STORAGE
        // entry in the result triggers a fresh search and a new adapter.
        if (requestCode == Constants.PERMITION_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        searchSDCard();
                        // the list searchSDCard built gets its own adapter
                        adapterMusicas = new AdapterMusicas(this, cardList);
                        adapterMusicas.playlist = true;
                        recyclerView.setAdapter(adapterMusicas);
                    }
                }
            }
        }
        // Logged whatever the request code or result, denial included.
        AlertUtil.log("permissions", "permissions ok");


    }


    /**
     * Reports whether the list holds a card with the same title and subtitle, compared exactly and
     * case-sensitively; other fields are ignored. A card in the list with a null title or subtitle
     * makes equals throw.
     */
    public boolean contains(List<CardWithVersoes> list, CardWithVersoes cardWithVersoes) {

        for (int i = 0; i < list.size(); i++) {
            CardWithVersoes c = list.get(i);

            if (c.getTitulo().equals(cardWithVersoes.getTitulo()) && c.getSubTitulo().equals(cardWithVersoes.getSubTitulo())) {


                return true;
            }
        }


        return false;
    }

    /**
     * Binds the views, adds the back arrow and the menu, reads the favourite state and gives the
     * list a vertical layout manager. It needs activity and album set beforehand, as onCreateView
     * does before calling it.
     */
    public void getIntance(View view) {

        FAB = (FloatingActionButton) view.findViewById(R.id.FAB);
        toolbar = (Toolbar) view.findViewById(R.id.tbDetalhes);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((Main) activity).onBackPressed();
            }
        });
        imageView = (ImageView) view.findViewById(R.id.ivImage);
        collapsingToolbarLayout = (CollapsingToolbarLayout) view.findViewById(R.id.collapsing_toolbar);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView);


        toolbar.inflateMenu(R.menu.menu_album_artista);
        final MenuItem itemAddFav = toolbar.getMenu().findItem(R.id.itemAddFav);
        // Any failure in the favourite lookup is printed and leaves favorito false with the item's
        // default icon.
        try {
            if (album != null) {

                where = "_id_do_album = '" + album.albumId + "' and nome = ?";
                values = new String[]{album.nome};
                DAO dao = new DAO(activity);
                List<CardWithVersoes> albumFavorito = dao.getAlbumFavorito("where " + where, values);
                if (albumFavorito.size() > 0) {
                    itemAddFav.setIcon(R.drawable.ic_favorite_white_24dp);
                    favorito = true;
                }
                dao.close();

            } else {

                // Playlists have no favourite entry, so the item is hidden.
                itemAddFav.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.itemAddFav:

                        // Removing uses the stored where and values. Adding builds a card from the
                        // album, with the album id as both its picture and idAlbum, and inserts it
                        // with the album type constant.
                        if (favorito) {
                            DAO dao = new DAO(activity);
                            dao.delete("tb_f_album", where, values);
                            dao.close();
                            itemAddFav.setIcon(R.drawable.ic_favorite_border_white_24dp);
                            favorito = false;
                        } else {

                            CardWithVersoes cardWithVersoes = new CardWithVersoes();
                            cardWithVersoes.setTitulo(album.nome + "");
                            cardWithVersoes.setSubTitulo(album.artista + "");
                            cardWithVersoes.setFoto(album.albumId + "");
                            // The long album id is narrowed to int, as searchSDCard also does.
                            cardWithVersoes.idAlbum = (int) album.albumId;
                            DAO dao = new DAO(activity);
                            dao.insertAlbumFavorito(cardWithVersoes, Constants.ALB);
                            dao.close();

                            itemAddFav.setIcon(R.drawable.ic_favorite_white_24dp);
                            favorito = true;
                        }


                        break;


                    case R.id.item_serach:
                        ((Main) activity).itemClicado(-1, Constants.SEARCHFRAG, FragControl.getSearchFrag(false, -1), true, false, true);
                        break;
                }

                // Every menu click is reported as handled, including ids the switch does not list.
                return true;
            }
        });


        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
    }

    /**
     * Replaces cardList with a new list of tracks from the external audio store and returns it;
     * album must be set. If isSdPresent is false or the query gives no cursor, the returned list
     * is empty.
     */
    public List<CardWithVersoes> searchSDCard() {
        cardList = new ArrayList<>();

        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;

        if (SDCardUtil.isSdPresent()) {

            AlertUtil.log("scardmusic", album.albumId + " " + album.nome);
            // An album with id -1 and a name other than the unknown label matches tracks whose
            // display name contains that name; for example, 'Rock' becomes '%Rock%' and matches
            // 'Rock Anthem.mp3'. Any other album is matched by album_id. Both queries sort by
            // title, ignoring case.
            if (album.albumId == -1 && !(album.nome == null) && !album.nome.equals(activity.getString(R.string.artistas_desconhecido))) {

                ContentResolver contentResolver = StaticValues.getInstance().getContentResolver(activity);

                cursor = contentResolver.query(uri, SDCardUtil.STAR, "_display_name like ?",
                        new String[]{"%" + album.nome + "%"},
                        android.provider.MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");
            } else {


                ContentResolver contentResolver = activity.getContentResolver();


                cursor = contentResolver.query(uri, SDCardUtil.STAR, "album_id = ? ",
                        new String[]{"" + album.albumId},
                        android.provider.MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC");

            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    do {

                        CardWithVersoes c = new CardWithVersoes();
                        String musicaLink = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                        String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                        long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String nomeArtista = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        // A missing artist and the store's '<unknown>' marker both become the
                        // localized unknown label; a missing album name gets the same label.
                        nomeArtista = nomeArtista == null ? activity.getString(R.string.artistas_desconhecido) : nomeArtista.equals("<unknown>") ? activity.getString(R.string.artistas_desconhecido) : nomeArtista;
                        album_name = album_name == null ? activity.getString(R.string.artistas_desconhecido) : album_name;
                        String nomeMusica = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                        // Paths with either divider just before .m4a take their tags from the
                        // display name instead of the store's columns. TAG_DIV is used when
                        // present, else TAG_DIV_ANT.
                        if (musicaLink.contains(Constants.TAG_DIV_ANT + ".m4a") || musicaLink.contains(Constants.TAG_DIV + ".m4a")) {

                            // The display name holds title, artist and album separated by the tag divider
                            String spliter = musicaLink.contains(Constants.TAG_DIV + ".m4a") ? Constants.TAG_DIV : Constants.TAG_DIV_ANT;
                            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                            AlertUtil.log("nameM4a", musicaLink + " -- " + displayName);
                            // split takes the divider as a regular expression. With fewer than
                            // three parts the out-of-range read is caught and printed, keeping the
                            // fields already parsed; two parts set title and artist but keep the
                            // store's album name.
                            String[] split = displayName.split(spliter);
                            try {
                                nomeMusica = split[0];
                                c.setTitulo(nomeMusica);
                                nomeArtista = split[1];
                                c.setSubTitulo(nomeArtista);
                                album_name = split[2];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // These tracks get -1 for album and artist ids, and their picture is
                            // looked up by the display name without its extension.
                            album_id = -1;
                            c.idArtista = -1;
                            String titulo = displayName.substring(0, displayName.lastIndexOf("."));

                            c.setFoto(SDCardUtil.getPathImageFromNome(activity, titulo));
                            c.setFotoSmall(c.getFoto());

                        } else {
                            // Other tracks keep the store's artist id and use the album id as
                            // their picture key.
                            c.idArtista = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                            c.setFoto(album_id + "");
                            c.setFotoSmall(album_id + "");
                        }
                        // Set for both branches; for divider files these are the values parsed
                        // from the display name.
                        c.setTitulo(nomeMusica);
                        c.setSubTitulo(nomeArtista);
                        c.setLink(musicaLink);
                        c.albumName = album_name;
                        c.idAlbum = (int) album_id;

                        cardList.add(c);


                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }


        return cardList;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the list's adapter and the drawables in the view tree before the root reference is
     * dropped.
     */
    @Override
    public void onDestroyView() {
        recyclerView.setAdapter(null);
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
