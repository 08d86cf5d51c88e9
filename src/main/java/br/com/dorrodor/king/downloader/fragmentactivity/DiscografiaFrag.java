/*
 * Shows the tracks of a remote album, playlist or radio, or, when an artist argument is present, a
 * two-tab pager of the artist's local content. For remote content, getAlbumInfo first finds a
 * missing album id by search, then loadDaNet fetches and parses the track list on a worker thread
 * and setAdapterRecyclerView moves to the UI thread to bind it. Failed network steps retry through
 * the shared counter cNet until mensageError shows the error panel. instanceViews builds the
 * toolbar menu and computes the where/values pair that addToFav and removeFav reuse for the
 * favorite toggle, and the download item queues every loaded track with DownloadService.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.componentes.MViewPager;
import br.com.dorrodor.king.downloader.models.Artista;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.ItemDownload;
import br.com.dorrodor.king.downloader.services.DownloadService;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterMusicas;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;
import br.com.dorrodor.king.downloader.utils.menus.MenuDiscografia;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscografiaFrag extends Fragment {
    private Artista artista;
    MenuItem itemAddFav;
    /**
     * Bound arguments for where; set once in instanceViews and reused unchanged by removeFav.
     */
    private String[] values;
    /**
     * Selection clause built in instanceViews for the artist, playlist or album favorite table;
     * removeFav deletes with it, so it must match the row addToFav inserts.
     */
    String where;
    /**
     * Written by the worker thread in loadDaNet and read by setAdapterRecyclerView and the
     * download menu item; null until the first load succeeds, and kept across configuration
     * changes because the instance is retained.
     */
    List<CardWithVersoes> tracks;
    String link;
    private AppCompatButton btnTryAgain;
    private Toolbar toolbar;
    private TextView txtMensage;
    private MenuItem itemDown;
    private ScrollView svNoWifi;
    private View viewError;
    private MenuDiscografia myPagerAdapterMenu;
    private TabLayout tlMain;
    private MViewPager viewPager;
    private FastScrollRecyclerView recyclerView;
    private FrameLayout flProgressBar;
    private CardWithVersoes album;
    private Activity activity;
    /**
     * Comes from the "tipo" argument, but it is forced to ALBSDCARD whenever an artist argument is
     * present.
     */
    private int tipo;
    /**
     * Retry counter shared by getAlbumInfo and loadDaNet and never reset in this class, so
     * failures during album lookup use up part of the track-loading retries.
     */
    private int cNet = 0;
    /**
     * Mirrors whether a favorite row was found or written; it picks the icon and decides whether
     * the menu item adds or removes.
     */
    private boolean favorito = false;
    View view;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.discografia, container, false);
        // An empty listener still makes the root clickable, so taps are consumed here instead of
        // reaching views underneath this fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // A retained instance keeps tracks and the other fields across rotation, which lets the
        // savedInstanceState branch below rebind without fetching again.
        setRetainInstance(true);
        activity = getActivity();
        album = getArguments().getParcelable("itemDownload");
        artista = getArguments().getParcelable("artista");
        tipo = getArguments().getInt("tipo");
        AlertUtil.log("foto", "AL");
        // An artist argument always means the local two-tab layout, whatever tipo was passed.
        if (artista != null) {
            tipo = Constants.ALBSDCARD;
        }
        // Must run after album, artista and tipo are read, because instanceViews uses them to look
        // up the favorite state and build where/values.
        instanceViews(view);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The host must be Main, which supplies the tint for the spinner.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ((Main) activity).colorPrimary, PorterDuff.Mode.MULTIPLY);

        if (tipo == Constants.ALBNET || tipo == Constants.PLAYLISTS || tipo == Constants.RADIO) {
            btnTryAgain.setVisibility(View.VISIBLE);
            btnTryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An idAlbum of -1 on an ALBNET album means the id is not yet known, so the
                    // retry button resolves it by search before loading tracks.
                    if (album.idAlbum == -1 && tipo == Constants.ALBNET) {
                        getAlbumInfo();
                    } else {
                        loadDaNet();
                    }

                }
            });
            toolbar.setTitle(album.getTitulo());
            toolbar.setSubtitle(album.getSubTitulo());
            AlertUtil.log("foto", "ALBNET");
            // After recreation the retained tracks are reused; an empty or missing list shows the
            // no-connection panel instead of starting a new request.
            if (savedInstanceState != null) {
                if (tracks == null || tracks.size() == 0) {
                    svNoWifi.setVisibility(View.VISIBLE);
                    flProgressBar.setVisibility(View.GONE);
                } else {
                    setAdapterRecyclerView();
                }
            } else {
                // A first creation starts loading at once, resolving the album id first when it is
                // the -1 sentinel.
                if (album.idAlbum == -1 && tipo == Constants.ALBNET) {

                    getAlbumInfo();
                } else {
                    loadDaNet();
                }

            }

        } else if (tipo == Constants.ALBSDCARD) {
            // Local artist mode: two tabs, songs and albums, backed by MenuDiscografia with two
            // pages; the spinner is hidden at once because nothing is fetched here.
            tlMain.addTab(tlMain.newTab().setText(getString(R.string.musics)));
            tlMain.addTab(tlMain.newTab().setText(getString(R.string.albums)));
            tlMain.setVisibility(View.VISIBLE);
            flProgressBar.setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
            toolbar.setTitle(artista.nome);
            AlertUtil.log("artistaSdcard", artista.nome + " " + artista.idArtista);
            myPagerAdapterMenu = new MenuDiscografia(getChildFragmentManager(),
                    2, artista);

            viewPager.setAdapter(myPagerAdapterMenu);
            // The listener and the tab callback keep the pager and the tabs in step in both
            // directions.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tlMain));
            tlMain.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });
        }

        return view;
    }

    public void getAlbumInfo() {
        try {
            // The query is title, a space, then subtitle, e.g. "Abbey Road" and "The Beatles" give
            // "Abbey Road The Beatles"; when both are empty it trims to nothing and no request is
            // made.
            String pesquisa = album.getTitulo();
            pesquisa = pesquisa + " " + album.getSubTitulo();
            if (Control.isOnline(activity)) {
                if (pesquisa.trim().length() > 0) {
                    pesquisa = Control.getLinkValid(pesquisa);
                    // Only the first search hit is requested, and only that hit is used below.
                    link = "https://api.deezer.com/search?q=" + pesquisa + "&limit=1";
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                InputStream inputStream = JsonUtil.getInputStream(link);

                                if (AlertUtil.isRunning(activity)) {
                                    // An empty result makes get(0) throw, which sends this attempt
                                    // down the retry path.
                                    final CardWithVersoes cardWithVersoes = JsonUtil.getRankingFromDeezer(inputStream).get(0);
                                    // Copying the found ids into album lets loadDaNet build the
                                    // ALBNET track request from the real id, and a later retry no
                                    // longer sees -1.
                                    album.albumName = cardWithVersoes.albumName;
                                    album.idAlbum = cardWithVersoes.idAlbum;
                                    album.idArtista = cardWithVersoes.idArtista;
                                    album.setFoto(cardWithVersoes.getFoto());
                                    album.setFotoSmall(cardWithVersoes.getFotoSmall());

                                    // atualiza o View na Activity principal
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadDaNet();

                                        }
                                    });

                                }
                            } catch (Exception e) {
                                try {
                                    if (AlertUtil.isRunning(activity)) {
                                        // atualiza o View na Activity principal
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // With cNet starting at 0, failures retry at 0 and 1
                                                    // and show "nothing found" at 2, so three attempts
                                                    // in total; cNet still increments after the message.
                                                    if (cNet < 2) {
                                                        getAlbumInfo();
                                                    } else {
                                                        mensageError(getResources().getString(R.string.nada_encontrado));
                                                    }
                                                    cNet++;
                                                } catch (Exception e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } catch (Exception e2) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }).start();
                }
            } else {
                // No connection gives the disconnected message without a request; any exception
                // while building the request is reported the same way.
                mensageError(getResources().getString(R.string.desconectado));
            }
        } catch (Exception e) {
            mensageError(getResources().getString(R.string.desconectado));
        }

    }

    public void mensageError(String mensage) {
        try {
            // Does nothing once AlertUtil.isRunning reports the activity as no longer running, so
            // late worker callbacks don't touch the views.
            if (AlertUtil.isRunning(activity)) {
                txtMensage.setText(mensage);
                // Hides both content views (pager and list) and the spinner, shows the error
                // panels, and also repeats the text in a long Snackbar.
                viewError.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                svNoWifi.setVisibility(View.VISIBLE);
                flProgressBar.setVisibility(View.GONE);
                Snackbar snackbar = Snackbar.make(view, mensage, Snackbar.LENGTH_LONG);
                AlertUtil.showAlert(snackbar, getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void loadDaNet() {
        // Each attempt, retries included, hides the error panel and shows the spinner again.
        svNoWifi.setVisibility(View.GONE);
        flProgressBar.setVisibility(View.VISIBLE);
        // An idAlbum of -2 selects the album-info endpoint and wins over every tipo; artist and
        // album names are sent as parameters below instead of an id.
        if (album.idAlbum == -2) {
            link = "https://ws.audioscrobbler.com/2.0/?method=album.getinfo" +
                    "&api_key=" + Control.getKeyLastFM() + "&format=json";
        } else if (tipo == Constants.ALBNET) {
            link = "https://api.deezer.com/album/" + album.idAlbum + "/tracks";
        } else if (tipo == Constants.RADIO) {
            // Radio and playlist requests use album.lancado as the remote id, not idAlbum.
            link = "https://api.deezer.com/radio/" + album.lancado + "/tracks";
        } else {
            link = "https://api.deezer.com/playlist/" + album.lancado + "/tracks";
        }
        AlertUtil.log("link", "" + link);
        // Network and parsing run on a new thread; setAdapterRecyclerView moves to the UI thread
        // on its own, so it can be called straight from here.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (AlertUtil.isRunning(activity)) {
                        InputStream inputStream;
                        Map<String, String> map;
                        if (album.idAlbum == -2) {
                            map = new HashMap<>();
                            // For the -2 case the subtitle is sent as the artist and the title as
                            // the album.
                            map.put("artist", album.getSubTitulo());
                            map.put("album", album.getTitulo());
                            inputStream = JsonUtil.get(link, map);
                            tracks = JsonUtil.getMusicsAlbumsLF(inputStream);

                        } else {
                            inputStream = JsonUtil.getInputStream(link);
                            if (tipo == Constants.ALBNET) {
                                tracks = JsonUtil.getTracksAlb(inputStream, album);

                            } else if (tipo == Constants.RADIO) {
                                // Radio and playlist responses share the same parser.
                                tracks = JsonUtil.getRadioMusics(inputStream);
                            } else {
                                tracks = JsonUtil.getRadioMusics(inputStream);
                            }

                        }
                        setAdapterRecyclerView();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (AlertUtil.isRunning(activity)) {
                            // atualiza o View na Activity principal
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Starting from cNet 0, failures retry while cNet is 0 to
                                        // 4 and show the disconnected message at 5; if album
                                        // lookup already raised cNet to 2, only three track
                                        // retries remain.
                                        if (cNet < 5) {
                                            loadDaNet();
                                        } else {
                                            mensageError(getResources().getString(R.string.desconectado));
                                        }
                                        cNet++;
                                    } catch (Exception e1) {
                                    }

                                }
                            });
                        }
                    } catch (Exception e1) {
                        e.printStackTrace();
                    }

                }
            }
        }).start();

    }

    public void setAdapterRecyclerView() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty list shows "nothing found" instead of the list, and the download
                    // item stays as it was.
                    if (tracks.size() == 0) {
                        mensageError(getResources().getString(R.string.nada_encontrado));

                    } else {
                        // The download item becomes visible once there are tracks to queue.
                        itemDown.setVisible(true);
                        AdapterMusicas adapterMusicas = new AdapterMusicas(DiscografiaFrag.this, tracks);
                        recyclerView.setAdapter(adapterMusicas);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                    // The spinner is hidden for both outcomes, because mensageError hides it too.
                    flProgressBar.setVisibility(View.GONE);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host activity as soon as it attaches, so activity is already set when
        // onCreateView runs.
        if (context instanceof Activity) {
            if (context != null) {
                this.activity = (Activity) context;
            }
        }
    }

    public void instanceViews(View view) {
        txtMensage = (TextView) view.findViewById(R.id.txtMensage);
        btnTryAgain = (AppCompatButton) view.findViewById(R.id.btnTryAgain);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView);
        // Marks the list as having a fixed size, so changes to its contents don't trigger a full
        // layout pass.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(llm);
        tlMain = (TabLayout) view.findViewById(R.id.tlMain);
        viewPager = (MViewPager) view.findViewById(R.id.pager);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        flProgressBar = (FrameLayout) view.findViewById(R.id.flProgressBar);
        // The menu is inflated straight into the toolbar, so its clicks go to the toolbar listener
        // below and not to onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.menu_album_artista);
        itemAddFav = toolbar.getMenu().findItem(R.id.itemAddFav);
        itemDown = toolbar.getMenu().findItem(R.id.itemDownload);
        // The download item starts hidden when the running package name differs from the one
        // written here.
        if (!getActivity().getPackageName().equals("br.com.dorrodor.king.downloader")) {
            itemDown.setVisible(false);
        }


        try {
            // A null album means artist mode: the artist id is placed in the clause, and the name
            // is bound through the ? placeholder.
            if (album == null) {
                where = "_id_do_artista = '" + artista.idArtista + "' and nome = ?";
                values = new String[]{artista.nome};
                DAO dao = new DAO(activity);

                List<CardWithVersoes> artistaFavoritoList = dao.getArtistaFavorito("where " + where, values);
                if (artistaFavoritoList.size() > 0) {
                    itemAddFav.setIcon(R.drawable.ic_favorite_white_24dp);
                    favorito = true;
                }
                dao.close();
            } else {
                values = new String[]{album.getTitulo()};
                DAO dao = new DAO(activity);
                // Playlists are keyed by lancado and other albums by idAlbum, matching the ids
                // used in loadDaNet; the DAO queries get "where " in front while removeFav's
                // delete gets the bare clause.
                if (tipo == Constants.PLAYLISTS) {
                    where = "_id_da_playlist = '" + album.lancado + "' and nome = ?";
                    List<CardWithVersoes> albumFavoritoList = dao.getPlaylistFavorito("where " + where, values);
                    if (albumFavoritoList.size() > 0) {
                        itemAddFav.setIcon(R.drawable.ic_favorite_white_24dp);
                        favorito = true;
                    }
                } else {
                    where = "_id_do_album = '" + album.idAlbum + "' and nome = ?";
                    List<CardWithVersoes> albumFavoritoList = dao.getAlbumFavorito("where " + where, values);
                    if (albumFavoritoList.size() > 0) {
                        itemAddFav.setIcon(R.drawable.ic_favorite_white_24dp);
                        favorito = true;
                    }
                }
                dao.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One intent is reused for every download click; its extra is overwritten each time.
        final Intent intent = new Intent(getActivity(), DownloadService.class);
        intent.setAction("foo");

        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        int id = menuItem.getItemId();
                        switch (id) {
                            case R.id.itemDownload:
                                // Queuing downloads requires a logged-in user with days > 0.
                                // Otherwise the user is asked to log in.
                                if (((Main) activity).logged != null && ((Main) activity).logged.days > 0) {
                                        // Before the first successful load tracks is null and the
                                        // click does nothing.
                                        if (tracks != null) {
                                            List<ItemDownload> itemDownloadList = new ArrayList<>();
                                            // Each track is wrapped in its own ItemDownload and
                                            // the whole list goes to the service under the
                                            // "espera" extra.
                                            for (int i = 0; i < tracks.size(); i++) {
                                                ItemDownload itemDownload = new ItemDownload();
                                                itemDownload.music = tracks.get(i);
                                                itemDownloadList.add(itemDownload);
                                            }

                                            intent.putParcelableArrayListExtra("espera", (ArrayList<? extends Parcelable>) itemDownloadList);
                                            getActivity().startService(intent);
                                            // Hiding the item after queuing stops the same list
                                            // being queued again until setAdapterRecyclerView
                                            // shows it on the next load.
                                            itemDown.setVisible(false);

                                        }
                                } else {
                                    alertLogin();
                                }
                                break;
                            case R.id.item_serach:
                                Main mActivity = (Main) DiscografiaFrag.this.activity;
                                // Opens the search fragment through Main.itemClicado.
                                mActivity.itemClicado(-1, Constants.SEARCHFRAG, FragControl.getSearchFrag(false, -1), true, false, true);

                                break;
                            case R.id.itemAddFav:

                                // Toggles using the flag computed in instanceViews, so the add and
                                // remove paths always alternate.
                                if (favorito) {
                                    removeFav();
                                } else {
                                    addToFav();
                                }

                                break;
                        }
                        // Every item, known or not, is reported as handled.
                        return true;
                    }
                });

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves like the system back key of the host activity.
                Main mActivity = (Main) DiscografiaFrag.this.activity;
                mActivity.onBackPressed();
            }

        });
        // These are looked up last, so mensageError can only work once instanceViews has finished.
        svNoWifi = (ScrollView) view.findViewById(R.id.svNoWifi);
        viewError = view.findViewById(R.id.viewError);
    }

    public void alertLogin() {
        // An indefinite Snackbar asks the user to log in; its action has no code of its own and
        // only closes the bar.
        Snackbar snackbar = Snackbar.make(view, getString(R.string.logar_action), Snackbar.LENGTH_INDEFINITE)
                .setAction(getString(R.string.pronto), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        snackbar.show();
    }

    private void removeFav() {
        // Uses the same artist, playlist or album split as instanceViews, so the delete matches
        // the clause built there.
        if (album == null) {
            DAO dao = new DAO(activity);
            dao.delete("tb_f_artista", where, values);
            dao.close();
        } else {
            DAO dao = new DAO(activity);
            if (tipo == Constants.PLAYLISTS) {
                AlertUtil.log("tipoData", "playlist");
                dao.delete("tb_f_playlist", where, values);
            } else {
                AlertUtil.log("tipoData", "album");
                dao.delete("tb_f_album", where, values);
            }

            dao.close();
        }
        itemAddFav.setIcon(R.drawable.ic_favorite_border_white_24dp);
        favorito = false;
    }

    private void addToFav() {
        if (album == null) {
            // An artist favorite is stored as a CardWithVersoes holding the artist's photo, name
            // and id.
            CardWithVersoes cardWithVersoes = new CardWithVersoes();
            cardWithVersoes.setFoto(artista.foto);
            cardWithVersoes.setTitulo(artista.nome);
            cardWithVersoes.idArtista = (int) artista.idArtista;

            DAO dao = new DAO(activity);
            dao.insertArtistaFavorito(cardWithVersoes, tipo);
            dao.close();
        } else {
            DAO dao = new DAO(activity);
            if (tipo == Constants.PLAYLISTS) {
                AlertUtil.log("tipoData", "playlist");
                dao.insertPLaylistFavorito(album);
            } else {
                AlertUtil.log("tipoData", "album");
                dao.insertAlbumFavorito(album, tipo);
            }
            dao.close();
        }
        // The icon and flag are updated without reading the database back.
        itemAddFav.setIcon(R.drawable.ic_favorite_white_24dp);
        favorito = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar handles its own menu, so every item here goes on to the default handling.
        switch (item.getItemId()) {
            default:
                // Not one of our items, so pass it through
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the adapters and drawables tied to the old view; the retained fields such as
        // tracks survive so onCreateView can rebuild from them.
        myPagerAdapterMenu = null;
        recyclerView.setAdapter(null);
        Control.unbindDrawables(view);
        view = null;

    }
}
