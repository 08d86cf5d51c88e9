/*
 * Fills one tab of an artist screen with top tracks, albums, playlists or similar artists, chosen
 * by the "tipo" argument. When idArtista is -2 the data comes from Last.fm by the artist's title;
 * otherwise it comes from Deezer by id. loadDataNet picks the first-page URL, getItemFromNet
 * fetches and parses it on a worker thread, and setAdapter shows it on the UI thread. Scrolling to
 * the last item builds the next page URL, and paganation appends that page through the adapter.
 * The list survives recreation through Main's save fragment.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterArtistasNet;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArtistaTab extends Fragment {
    View view;
    private Activity activity;
    private FastScrollRecyclerView recyclerView;
    private FrameLayout flProgressBar;
    private NestedScrollView llNoData;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private List<CardWithVersoes> list;
    private CardWithVersoes artista;
    private AdapterArtistasNet adapterTop;
    /**
     * Overwritten from the arguments in onCreateView; it selects both the request and the parser.
     */
    int tipo = Constants.PLAYLISTS;
    /**
     * Failure counter shared by first-page loads and pagination: a request is retried while the
     * counter is below 2, then it is reset so the next failure starts a fresh round.
     */
    private int cNet = 0;
    /**
     * Next page URL, built on scroll. Null marks that Last.fm has no further page, and the
     * pagination error path also checks it to choose the end-of-list message.
     */
    private String nextListLink = "";
    /**
     * Last.fm page size; the similar artists request asks for twice this, 20 items.
     */
    private int limit = 10;
    /**
     * True while a page request is running, so further scroll events do not start a second one.
     */
    private boolean pagination = false;
    private AppCompatButton btnTryAgain;
    private LinearLayout llTab;

    /**
     * Holds a fetched page between the worker thread and the UI thread that appends it.
     */
    List<CardWithVersoes> news = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.artista, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Both arguments are required, and "artista" must be a CardWithVersoes parcel.
        artista = getArguments().getParcelable("artista");
        tipo = getArguments().getInt("tipo");
        activity = getActivity();

        // After recreation the list is read back from Main's save fragment under key tipo + 10,
        // the same key that onSaveInstanceState writes.
        if (savedInstanceState != null) {
            list = (List<CardWithVersoes>) ((Main)getActivity()).getSaveFragment().lists.get
                    (tipo + 10);

            // The saved next-page URL is restored so paging continues where it stopped.
            nextListLink = savedInstanceState.getString("nextListLink");
        }
        instance(view);

        // The retry button is shown from the start. It reloads the first page, replacing the
        // current list and adapter.
        btnTryAgain.setVisibility(View.VISIBLE);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataNet();
            }
        });
        // A fresh start, or a restore that found no items, loads from the network; otherwise the
        // saved list is shown at once without a request.
        if (savedInstanceState == null || list == null || list.size() == 0){
            loadDataNet();
        } else {
            adapterTop =  new AdapterArtistasNet(activity, this, list, tipo);
            recyclerView.setAdapter(adapterTop);
            flProgressBar.setVisibility(View.GONE);
            if (list == null || list.size() == 0)
                llNoData.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Only these pairs start a request: MUS, ALB and ART for Last.fm, MUS, ALB and PLAYLISTS for
     * Deezer; any other tipo starts nothing. The Last.fm URLs carry no artist here, because
     * getItemFromNet sends the title as the "artist" parameter.
     */
    private void loadDataNet() {
        if (artista.idArtista == -2) {// se for com idartis -2, é uma consulta por nome
            if (tipo == Constants.MUS) {
                getItemFromNet("https://ws.audioscrobbler.com/2.0/?method=artist.gettoptracks&api_key=" +
                        Control.getKeyLastFM() + "&format=json&limit=" + limit, tipo);
            } else if (tipo == Constants.ALB) {
                getItemFromNet("https://ws.audioscrobbler.com/2.0/?method=artist.gettopalbums&api_key=" +
                        Control.getKeyLastFM() + "&format=json&limit=" + limit, tipo);
            } else if (tipo == Constants.ART) {
                getItemFromNet("https://ws.audioscrobbler.com/2.0/?method=artist.getsimilar&api_key=" +
                        Control.getKeyLastFM() + "&format=json&limit=" + (limit * 2), tipo);
            }
        } else {
            if (tipo == Constants.MUS) {
                getItemFromNet("https://api.deezer.com/artist/" + artista.idArtista + "/top?limit=10", tipo);
            } else if (tipo == Constants.ALB) {
                getItemFromNet("https://api.deezer.com/artist/" + artista.idArtista + "/albums?limit=9", tipo);
            } else if (tipo == Constants.PLAYLISTS) {
                getItemFromNet("https://api.deezer.com/artist/" + artista.idArtista + "/playlists?limit=9", tipo);
            }
        }
    }


    /**
     * Fetches the page at nextLinkListaParam on a worker thread and appends it through the current
     * adapter. It returns at once when offline or when a page is already loading.
     */
    public void paganation(final String nextLinkListaParam)    {

        if (!Control.isOnline(getContext()))
            return;
        if (pagination)
            return;
        // Set before the thread starts so a quick second scroll event sees it. It is cleared on
        // the UI thread once the page is appended or the attempt fails.
        pagination = true;
        mSwipeRefreshLayout.setRefreshing(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is fetched or posted once the activity is no longer running.
                    if (AlertUtil.isRunning(activity)) {

                        if (artista.idArtista == -2) {

                            // Last.fm pages are fetched with the artist's title sent as the
                            // "artist" parameter; Deezer pages use the plain URL.
                            Map<String, String> m = new HashMap<>();
                            m.put("artist", artista.getTitulo() + "");
                            InputStream body = JsonUtil.get(nextLinkListaParam, m);

                            if (tipo == Constants.MUS) {
                                news = JsonUtil.getTopTracksArtistLF(body);
                            } else if (tipo == Constants.ALB) {
                                news = JsonUtil.getTopAlbumsArtistLF(body, null);
                            }
                        } else {

                            InputStream body = JsonUtil.getInputStream(nextLinkListaParam);

                            if (tipo == Constants.MUS) {
                                news = JsonUtil.getRankingFromDeezer(body);
                            } else if (tipo == Constants.ALB) {
                                news = JsonUtil.getChartAlb(body, artista);
                            } else if (tipo == Constants.PLAYLISTS) {
                                news = JsonUtil.getChartPlayList(body, artista);
                            }


                        }
                        // The page is appended on the UI thread, since the adapter and the swipe
                        // layout belong to it.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // cleared as the page goes into the list
                                pagination = false;
                                try {
                                    mSwipeRefreshLayout.setRefreshing(false);

                                    // Each new item goes through the adapter so the list on screen
                                    // grows; the buffer is then emptied and released.
                                    for (int i = 0; i < news.size(); i++) {
                                        adapterTop.add(news.get(i));
                                    }
                                    news.clear();
                                    news = null;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }


                } catch (final Exception e) {
                    e.printStackTrace();

                    if (AlertUtil.isRunning(activity)) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // cleared before the retry below asks again
                                pagination = false;

                                try {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    // A parse failure with this exact message is taken as the end
                                    // of the list and reported as such, without a retry.
                                    if (e.getMessage() != null &&
                                            e.getMessage().equals("Expected BEGIN_ARRAY but was NAME")) {
                                        AlertUtil.showAlert(Toast.makeText(activity, activity.getString(R.string.ultimo_item), Toast.LENGTH_LONG), activity);

                                    } else {
                                        try {
                                            // Uses the same retry round as getItemFromNet: the
                                            // same URL is retried while cNet is 0 or 1, then cNet
                                            // is set to -1 and raised to 0 below. One round is
                                            // therefore three attempts, and pagination was cleared
                                            // above, so each retry passes its guard.
                                            if (cNet < 2) {
                                                paganation(nextLinkListaParam);
                                            } else {
                                                cNet = -1;
                                                if (nextListLink == null)
                                                    AlertUtil.showAlert(Toast.makeText(activity, activity.getString(R.string.ultimo_item), Toast.LENGTH_LONG), activity);
                                                else
                                                    AlertUtil.showAlert(Toast.makeText(activity,
                                                            getResources().getString(R.string.desconectado), Toast.LENGTH_LONG), activity);

                                            }
                                            cNet += 1;
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }

                }
            }
        }).start();

    }


    /**
     * Binds the views and sets up the list, the refresh gesture and the scroll handling. activity
     * must be set first, because it is cast to Main for the spinner's colour.
     */
    private void instance(final View view) {
        llTab = (LinearLayout) view.findViewById(R.id.llTab);
        btnTryAgain = (AppCompatButton) view.findViewById(R.id.btnTryAgain);


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);

        flProgressBar = (FrameLayout) view.findViewById(R.id.flProgressBar);
        llNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        // The no-data view starts hidden; setAdapter or a failed retry round shows it.
        llNoData.setVisibility(View.GONE);

        ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.progressBar);
        pbLoading.getIndeterminateDrawable().setColorFilter(((Main) activity).colorPrimary,
                android.graphics.PorterDuff.Mode.MULTIPLY);



        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond,
                R.color.orange);


        // Pull to refresh reloads nothing; it only shows the updated message and stops the
        // spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AlertUtil.showAlert
                        (Toast.makeText(activity, activity.getString(R.string.atualizado),
                                Toast.LENGTH_LONG), activity);

                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.
                        getLayoutManager());

                // Fires when the last fully visible row is the last item, for example 10 items
                // with row 9 fully visible. It runs on every scroll step at the end, so the
                // pagination flag is what keeps requests from doubling.
                if (list.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1) {
                    AlertUtil.log("findLastCompletely",
                            "findLastCompletelyVisibleItemPosition");
                    if (artista.idArtista != -2) {
                        if (tipo == Constants.MUS) {
                            // Deezer pages by offset: with 10 items the next request starts at
                            // index=10.
                            nextListLink = "https://api.deezer.com/artist/" +
                                    artista.idArtista + "/top?limit=11&index=" + list.size();
                        } else if (tipo == Constants.ALB) {
                            nextListLink = "https://api.deezer.com/artist/" +
                                    artista.idArtista + "/albums?limit=10&index=" + list.size();
                        } else if (tipo == Constants.PLAYLISTS) {
                            nextListLink = "https://api.deezer.com/artist/" +
                                    artista.idArtista  + "/playlists?limit=10&index=" + list.size();
                        }

                    } else if (list.size() % limit != 0) {
                        // a page shorter than the limit was the last one
                        nextListLink = null;
                    } else {
                        // Last.fm pages by number: with 20 items and a limit of 10, the next
                        // request is page 3.
                        if (tipo == Constants.MUS) {
                            nextListLink = "https://ws.audioscrobbler.com/2.0/?method=artist.gettoptracks&artist=" +
                                    Control.getLinkValid(artista.getTitulo()) + "&api_key=" + Control.getKeyLastFM() + "&format=json&limit=" + limit
                                    + "&page=" + ((list.size() / limit) + 1);

                        } else if (tipo == Constants.ALB) {
                            nextListLink = "https://ws.audioscrobbler.com/2.0/?method=artist.gettopalbums&artist=" +
                                    Control.getLinkValid(artista.getTitulo()) + "&api_key=" + Control.getKeyLastFM() + "&format=json&limit=" + limit
                                    + "&page=" + ((list.size() / limit) + 1);
                        } else {
                            // the similar artists come in one page
                            nextListLink = null;
                        }
                    }

                    // A null nextListLink (a short page, the similar artists) means the end of the list.
                    if (nextListLink != null)    // verificar se chegou ao fim da lista de items loadmor
                        paganation(nextListLink);
                    else
                        AlertUtil.showAlert(Toast.makeText(activity, activity.getString(R.string.ultimo_item), Toast.LENGTH_LONG), activity);
                }
            }
        });
    }

    /**
     * Loads the first page into list on a worker thread and replaces adapterTop with a new adapter
     * over it. It touches flProgressBar before starting the thread, so it must be called on the UI
     * thread, as onCreateView, the retry button and the retry below do.
     */
    public void getItemFromNet(final String linkList, final int tipo) {
        flProgressBar.setVisibility(View.VISIBLE);


        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Stops quietly if the activity has gone, leaving the progress bar visible.
                    if (!AlertUtil.isRunning(activity)) return;

                    if (artista.idArtista == -2) {

                        Map<String, String> m = new HashMap<>();
                        m.put("artist", artista.getTitulo() + "");
                        InputStream body = JsonUtil.get(linkList, m);

                        if (tipo == Constants.MUS) {
                            list = JsonUtil.getTopTracksArtistLF(body);
                        } else  if (tipo == Constants.ALB) {

                            list = JsonUtil.getTopAlbumsArtistLF(body, null);
                        } else  if (tipo == Constants.ART) {

                            list = JsonUtil.getArtistsSimilarLF(body, null);
                        }

                    }else {
                        InputStream body = JsonUtil.getInputStream(linkList);
                        if (tipo == Constants.MUS) {
                            list = JsonUtil.getRankingFromDeezer(body);
                        } else if  (tipo == Constants.ALB) {
                            list = JsonUtil.getChartAlb(body, artista);
                        } else if  (tipo == Constants.PLAYLISTS) {
                            list = JsonUtil.getChartPlayList(body, artista);
                        }
                    }

                    // The adapter is built on the worker thread but only attached in setAdapter,
                    // on the UI thread.
                    adapterTop = new AdapterArtistasNet(activity, ArtistaTab.this, list, tipo);
                    setAdapter();


                } catch (Exception e){
                    try {
                        if (AlertUtil.isRunning(activity)) activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    // Example: a failure at cNet 0 retries and cNet becomes 1, and
                                    // a failure at 1 retries and it becomes 2. A failure at 2
                                    // shows the no-data view and the disconnected message, and
                                    // cNet goes to -1 then 0, ready for a later attempt.
                                    if (cNet < 2) {

                                        getItemFromNet(linkList, tipo);
                                    } else {
                                        cNet = -1;

                                        flProgressBar.setVisibility(View.GONE);
                                        llNoData.setVisibility(View.VISIBLE);
                                            AlertUtil.showAlert(Snackbar.make
                                                            (llTab, getResources().getString(R.string.desconectado),
                                                                    Snackbar.LENGTH_LONG),
                                                    getActivity());
                                    }
                                    cNet += 1;
                                } catch (Exception ex) {

                                    ex.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }
    /**
     * Shows the loaded list on the UI thread. An empty result only reveals the no-data view and
     * leaves the adapter unset.
     */
    private void setAdapter(){
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (list.size() > 0) {
                    recyclerView.setAdapter(adapterTop);
                    flProgressBar.setVisibility(View.GONE);
                    llNoData.setVisibility(View.GONE);
                } else {

                    llNoData.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity && context != null){
            activity = (FragmentActivity) context;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // nextListLink goes into the bundle. The list itself is kept in Main's save fragment under
        // tipo + 10, replacing any earlier entry for the same tab.
        outState.putString("nextListLink", nextListLink);
        ((Main)getActivity()).getSaveFragment().lists.remove(tipo + 10);
        ((Main)getActivity()).getSaveFragment().lists.put(tipo + 10, list);

    }
    @Override
    public void onDestroyView() {
        AlertUtil.log("onDestroyView", "onDestroyView");
        // The adapter is detached before the views are unbound and the references cleared, so it
        // no longer holds the destroyed RecyclerView.
        recyclerView.setAdapter(null);
        Control.unbindDrawables(view);
        view = null;
        activity = null;
        super.onDestroyView();
    }
}
