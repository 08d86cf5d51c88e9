/*
 * Shows the results of one search query as a scrolling list of cards, for a track, album or artist
 * search and also for genre and playlist cards passed in. On first creation, search() fetches
 * matches from the Last.fm web service on a worker thread when online and posts them to
 * setListView on the UI thread. For tracks it then appends a YouTube section, and for every kind
 * it appends matching audio files from the device's media store. createView builds each row and
 * sends a tap through Main.itemClicado to the player, artist, album, genre or playlist screen. The
 * three result lists go into the saved state under keys that end in posicao, so a recreated view
 * redraws them without searching again.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.Album;
import br.com.dorrodor.king.downloader.models.Artista;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultadoPesquisa extends Fragment {

    private LinearLayout llPesquisa;
    private NestedScrollView nsvPesquisa;
    private NestedScrollView llNoData;
    private LinearLayout llItems;
    private FrameLayout frameLayout;
    /**
     * Main rows, drawn with origin 0: the list passed in the arguments, replaced by the web search
     * result when that arrives.
     */
    private List<CardWithVersoes> resultadoPesquisa = new ArrayList<>();
    /**
     * Audio files from the device's media store whose path matches the query, drawn with origin
     * Constants.MUSDCARD.
     */
    private List<CardWithVersoes> musSDCard = new ArrayList<>();
    /**
     * Filled only for track searches; drawn with origin 2.
     */
    private List<CardWithVersoes> youtubeList = new ArrayList<>();
    /**
     * Player queue rebuilt by getPositionMusic on each track tap, with the tapped row's list
     * first.
     */
    private List<CardWithVersoes> added = new ArrayList<>();
    /**
     * Keys of the form name plus origin for the album and artist rows already drawn; createView
     * checks them to skip repeats.
     */
    private ArrayList<String> inseridos = new ArrayList<>();
    private String search;
    private Activity activity;
    private int cNet = 0;
    /**
     * Taken from the "p" argument and added to every saved-state key.
     */
    private int posicao;
    View view;
    int tipo;

    /**
     * Projection for the media store query, asking for every column.
     */
    private String[] STAR = new String[]{"*"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_pesquisa, container, false);
        // A click listener, even an empty one, makes the root clickable, so taps on empty space
        // stop here and do not reach views behind the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The arguments must be set, or the next line throws; without "resultadoPesquisa" the list
        // keeps its empty start value.
        Bundle extra = this.getArguments();
        if (extra.getParcelableArrayList("resultadoPesquisa") != null) {
            resultadoPesquisa = extra.getParcelableArrayList("resultadoPesquisa");
        }
        search = extra.getString("search");
        posicao = extra.getInt("p");
        tipo = extra.getInt("tipo");
        activity = getActivity();

        instance(view);

        // A new search runs only on first creation; on recreation the saved lists are redrawn with
        // no network call.
        if (savedInstanceState == null) {

            search(search);
            try {
                // For albums and artists the rows passed in show at once; the SD card scan starts
                // inside search(), after the network rows are listed.
                if (tipo != Constants.MUS) {
                    setListView(resultadoPesquisa, tipo, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The restored posicao is read first because it forms the suffix of the other keys,
            // matching onSaveInstanceState.
            posicao = savedInstanceState.getInt("p");
            tipo = savedInstanceState.getInt("tipo" + posicao);
            resultadoPesquisa = savedInstanceState.getParcelableArrayList("cardList" + posicao);
            musSDCard = savedInstanceState.getParcelableArrayList("musSDCard" + posicao);
            youtubeList = savedInstanceState.getParcelableArrayList("youtubeList" + posicao);
            // Main rows come first because setListView clears llItems; the two extra sections are
            // then appended below them.
            setListView(resultadoPesquisa, tipo, 0);
            // origin 2: the extra (YouTube) results
            addItems(youtubeList,activity.getString(R.string.mais_musics),2);
            addItems(musSDCard,activity.getString(R.string.musicas_da_memoria),Constants.MUSDCARD);
        }

        return view;
    }

    /** Fills youtubeList from the YouTube search for the text and shows it as "mais músicas". */
    private void youtubeSearch() {
        try {
            youtubeList = Control.getYoutubeSearch(search);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addItems(youtubeList, activity.getString(R.string.mais_musics), 2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans on its own thread. If Control.permitions returns false, musSDCard keeps what it held
     * (empty on first use), and the posted addItems then draws nothing for an empty list.
     */
    private void getMusicsSdcard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Control.permitions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.storage_mensage_permition_search), Constants.RED_SDCARD_PERMITION_SERACH)) {
                        musSDCard = searchSDCard(search);
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addItems(musSDCard,activity.getString(R.string.musicas_da_memoria),Constants.MUSDCARD);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Appends a header label and rows without clearing, so earlier sections stay. A null or empty
     * list adds nothing, not even the header. Rows use the field tipo, while origem is passed on
     * so that taps and repeat keys know the source.
     */
    public void addItems(List<CardWithVersoes> list,String titulo,int origem){
        if (list != null && list.size() > 0) {
            View l = activity.getLayoutInflater().inflate(R.layout.label, null);
            TextView label = l.findViewById(R.id.txtLabel);
            label.setText(titulo);
            llItems.addView(l);
            for (int i = 0;i < list.size();i++) {
                View v = createView(tipo, list.get(i),origem);
                if (v != null) {
                    llItems.addView(v);
                }
            }
            llNoData.setVisibility(View.GONE);
            frameLayout.setVisibility(View.GONE);
            nsvPesquisa.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces all rows in llItems and hides the spinner even when the list is empty. In that case
     * the no-data view keeps its state. A null list changes nothing, so the spinner stays up.
     */
    public void setListView(List<CardWithVersoes> lista, int type, int origem) {
        if (lista != null) {
            llItems.removeAllViews();
            // the names shown went with the rows
            inseridos.clear();
            for (int i = 0;i < lista.size();i++){
                View v = createView(type, lista.get(i),origem);
                if (v != null) {
                    llItems.addView(v);
                }
            }
            frameLayout.setVisibility(View.GONE);
            if (lista.size() > 0) {
                llNoData.setVisibility(View.GONE);
                nsvPesquisa.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Returns null for an album or artist whose name was already shown from the same origin. The
     * key is the name plus the origin number, so one name can appear once from the network (origin
     * 0) and again from the SD card. setListView clears inseridos with the rows, so this holds
     * until the list is drawn again.
     */
    public View createView(final int tipo, final CardWithVersoes card,final int origem) {
        if (tipo == Constants.ALB && inseridos.contains(card.albumName+origem)) {
            return null;
        }else if (tipo == Constants.ART && inseridos.contains(card.getSubTitulo()+origem)){
            return null;
        }
        View v = activity.getLayoutInflater().inflate(R.layout.item_music_suggested, null);
        TextView titulo = v.findViewById(R.id.txtTitle);
        TextView subTitulo = v.findViewById(R.id.txtSubTitle);
        ImageView foto = v.findViewById(R.id.ivCard);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPositionMusic rebuilds added and returns the tapped card's index there, so
                // the player gets the whole queue and starts at that card.
                if (tipo == Constants.MUS) {
                    int p = getPositionMusic(card);
                    ((Main) activity).itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(activity, added, p, tipo, null, false), false, true, false);
                } else if (tipo == Constants.ART) {

                    // Device artist: an Artista is built from the card, whose ids and small photo
                    // come from the media store, and the discography opens in ALBSDCARD mode.
                    if (origem == Constants.MUSDCARD) {
                        Artista a = new Artista();
                        a.foto = card.getFotoSmall();
                        a.idArtista = card.idArtista;
                        a.nome = card.getSubTitulo();
                        ((Main) activity).itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(null, a, Constants.ALBSDCARD), true, false, true);
                    }else {

                        // Web artist cards carry the name in the subtitle, so it is copied into
                        // the title before the artist screen opens. This changes the card object
                        // held in the list.
                        card.setTitulo(card.getSubTitulo());
                        ((Main) activity).itemClicado(-1, Constants.ARTISTAFRAG, FragControl.getArtistaFlag2(card, false), true, false, true);
                    }
                }else if (tipo == Constants.GENERO){
                    GeneroFrag gen = new GeneroFrag();
                    Bundle b = new Bundle();
                    b.putParcelable("genero",card);
                    gen.setArguments(b);
                    ((Main) activity).itemClicado(-1,Constants.GENEROFRAG,gen,true,false,false);
                } else if (tipo == Constants.PLAYLISTS) {
                    ((Main) activity).itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(card, null, tipo), true, false, true);
                }else {
                    // A device album opens its song list from an Album built from the card; a web
                    // album opens the discography in ALBNET mode.
                    if (origem == Constants.MUSDCARD){
                        Album a = new Album();
                        a.albumId = card.idAlbum;
                        a.artista = card.getSubTitulo();
                        a.nome = card.albumName;
                        a.albumId = card.idAlbum;
                        ((Main)activity).itemClicado(-1, Constants.MUSICAS_PLAYLIST, FragControl.getMusicasPlaylist(a,null,null,0,false), true, false, false);
                    }else {
                        ((Main) activity).itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(card, null, Constants.ALBNET), true, false, true);
                    }
                }
                // Runs after any of the branches above, so the search box loses focus when the
                // next screen opens.
                hideKeyBoard();
            }
        });

        // For device rows the small photo is the album id as text, as set in searchSDCard.
        Control.setFoto(card.getFotoSmall(), foto, ResultadoPesquisa.this, true);

        // The key is recorded only when a row is built. For example, with two web albums named
        // "Hits", the first records "Hits0" and is shown, and the second then returns null. A
        // device album "Hits" uses "Hits" plus Constants.MUSDCARD and still shows.
        if (tipo == Constants.ALB) {
            inseridos.add(card.albumName+origem);
            titulo.setText(card.albumName);
            subTitulo.setText(card.getSubTitulo());
        } else if (tipo == Constants.ART) {
            inseridos.add(card.getSubTitulo()+origem);
            titulo.setText(card.getSubTitulo());
            subTitulo.setVisibility(View.GONE);
        } else {
            titulo.setText(card.getTitulo());
            subTitulo.setText(card.getSubTitulo());
        }

        return v;
    }

    public void hideKeyBoard() {
        try {
            // Finds the search fragment by the tag Constants.SEARCHFRAG as text and clears its
            // search view's focus. A missing fragment or one of another type throws, and the catch
            // only prints it.
            SearchFrag f = (SearchFrag) ((Main) activity).getSupportFragmentManager().findFragmentByTag(Constants.SEARCHFRAG + "");
            f.searchView.clearFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the storage state is MEDIA_MOUNTED; a read-only mount returns false.
     */
    public static boolean isSdPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public List<CardWithVersoes> searchSDCard(String termo) {
        List<CardWithVersoes> lista = new ArrayList<>();
        Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        if (isSdPresent()) {
            // Matches the term anywhere in the file path, not the title, for example "rock"
            // matches a file under a folder named Rock. Results are sorted by title ignoring case,
            // and the limit of 5 is added after the sort order.
            Cursor c = activity.getContentResolver().query(uri, STAR, MediaStore.MediaColumns.DATA + " like ? ", new String[]{"%" + termo + "%"}, android.provider.MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC limit 5");
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        CardWithVersoes card = new CardWithVersoes();
                        String fileLocation = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                        long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        String artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        String album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM));

                        // A missing artist or the media store's "<unknown>" becomes the localized
                        // unknown-artist text; a missing album gets the same text.
                        if (artist == null) {
                            artist = activity.getString(R.string.artistas_desconhecido);
                        } else if (artist.equals("<unknown>")) {
                            artist = activity.getString(R.string.artistas_desconhecido);
                        }
                        if (album == null) {
                            album = activity.getString(R.string.artistas_desconhecido);
                        }
                        card.setTitulo(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                        card.setSubTitulo(artist);
                        // The album id, as text, fills both photo fields; createView passes the
                        // small one to Control.setFoto.
                        card.setFotoSmall(albumId + "");
                        card.setFoto(albumId + "");
                        card.setLink(fileLocation);
                        card.idArtista = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
                        // The album id is narrowed to int to fit the card field.
                        card.idAlbum = (int) albumId;
                        card.albumName = album;

                        lista.add(card);
                    } while (c.moveToNext());
                }
                c.close();
            }
        }
        return lista;
    }

    public void search(String termo) {
        try {
            // Offline, no spinner is shown: the rows passed in are listed, and the device scan
            // still runs.
            if (Control.isOnline(activity)) {
                llNoData.setVisibility(View.GONE);
                frameLayout.setVisibility(View.VISIBLE);

                // One query parameter is chosen by kind. Every kind except album and artist, genre
                // and playlist included, uses the track search.
                final Map params = new HashMap();
                String url = "";
                if (tipo == Constants.ALB) {
                    url = "http://ws.audioscrobbler.com/2.0/?method=album.search&api_key=" + Control.getKeyLastFM() + "&format=json&limit=5";
                    params.put("album", termo);
                } else if (tipo == Constants.ART) {
                    url = "http://ws.audioscrobbler.com/2.0/?method=artist.search&api_key=" + Control.getKeyLastFM() + "&format=json&limit=5";
                    params.put("artist", termo);
                } else {
                    url = "http://ws.audioscrobbler.com/2.0/?method=track.search&api_key=" + Control.getKeyLastFM() + "&format=json&limit=5";
                    params.put("track", termo);
                }
                // A final copy is needed so the anonymous Runnable can read the URL.
                final String link = url;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The blocking request and the parsing happen here on the worker
                            // thread; the parsed list replaces resultadoPesquisa before the UI
                            // post.
                            InputStream i = JsonUtil.get(link, params);
                            if (tipo == Constants.ALB) resultadoPesquisa = JsonUtil.getAlbunsSearchLastFM(i);
                            else if (tipo == Constants.ART) resultadoPesquisa = JsonUtil.getArtistsSearchLastFM(i);
                            else resultadoPesquisa = JsonUtil.getTracksSearchLastFM(i);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setListView(resultadoPesquisa, tipo, 0);

                                }
                            });
                            // Posted after the rows above, so setListView no longer clears the
                            // sections these add.
                            if (tipo == Constants.MUS) youtubeSearch();
                            // Starts its own thread, so the device scan runs alongside the rest of
                            // this one.
                            getMusicsSdcard();
                        } catch (Exception e) {
                            // A failed request or parse is only printed: the spinner stays
                            // visible, and neither the YouTube search nor the device scan runs.
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                setListView(resultadoPesquisa, tipo, 0);
                getMusicsSdcard();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the layout views; llNoData is the nsNoData scroll view. Tinting the progress bar with
     * Main.colorPrimary requires the host activity to be Main.
     */
    private void instance(View v) {
        llPesquisa = v.findViewById(R.id.llPesquisa);
        nsvPesquisa = v.findViewById(R.id.nsvPesquisa);
        llNoData = v.findViewById(R.id.nsNoData);
        llItems = v.findViewById(R.id.llItems);
        frameLayout = v.findViewById(R.id.flProgressBar);

        ProgressBar pb = v.findViewById(R.id.progressBar);
        pb.getIndeterminateDrawable().setColorFilter(((Main) activity).colorPrimary, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host early so the worker threads and row builders have it; onCreateView sets
        // it again from getActivity.
        if (context instanceof Activity) {
            if (context != null) activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key ends in posicao, and onCreateView reads "p" first to rebuild them. The casts
        // require all three lists to be ArrayList instances.
        outState.putInt("p", posicao);
        outState.putInt("tipo" + posicao, tipo);
        outState.putParcelableArrayList("cardList" + posicao, (ArrayList<CardWithVersoes>) resultadoPesquisa);
        outState.putParcelableArrayList("musSDCard" + posicao, (ArrayList<CardWithVersoes>) musSDCard);
        outState.putParcelableArrayList("youtubeList" + posicao, (ArrayList<CardWithVersoes>) youtubeList);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes all rows and unbinds drawables so the view tree and its images can be released;
        // view is then set to null.
        llPesquisa.removeAllViews();
        llItems.removeAllViews();
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }

    /**
     * The tapped card is found with indexOf. Its list goes first, so p is already its place in
     * added. For example, with 5 web, 2 device and 3 YouTube rows, tapping YouTube row 1 gives
     * added as YouTube, device, web (10 cards) and p = 1. A card found in no list leaves added
     * empty and p = 0.
     */
    public int getPositionMusic(CardWithVersoes c) {
        int p = 0;
        added.clear();
        // youtubeList can be null after a restore or from Control.getYoutubeSearch; it is replaced
        // so indexOf and addAll work.
        if (youtubeList == null) youtubeList = new ArrayList<>();
        if (resultadoPesquisa.indexOf(c) != -1) {
            p = resultadoPesquisa.indexOf(c);
            added.addAll(resultadoPesquisa);
            added.addAll(musSDCard);
            added.addAll(youtubeList);
        } else if (youtubeList.indexOf(c) != -1) {
            p = youtubeList.indexOf(c);
            added.addAll(youtubeList);
            added.addAll(musSDCard);
            added.addAll(resultadoPesquisa);
        } else if (musSDCard.indexOf(c) != -1) {
            p = musSDCard.indexOf(c);
            added.addAll(musSDCard);
            added.addAll(resultadoPesquisa);
            added.addAll(youtubeList);
        }
        return p;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When read permission for this request code is granted, the device is scanned again on
        // the UI thread. The result goes into musSDCard, which getPositionMusic and
        // onSaveInstanceState read.
        if (requestCode == Constants.RED_SDCARD_PERMITION_SERACH) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    musSDCard = searchSDCard(search);
                }
            }
        }
    }
}
