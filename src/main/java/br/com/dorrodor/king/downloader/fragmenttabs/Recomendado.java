/*
 * Builds a scrolling home feed in which each section (tags, recommendations, playlists, trending
 * videos, history, top tracks, banner and app ads) is one MainItem in AdapterMain. onCreateView
 * binds the views through instance(), attaches an empty adapter, then runs the section loaders one
 * after another on a single background thread, and each loader reads a DAO cache or a web API and
 * hands its list to addItem. addItem skips lists whose section type is already shown and posts the
 * insertion to the UI thread. When a horizontal row reaches its end, the adapter calls
 * scrollLastListener, which picks a paging method by section type, and pages reach the row through
 * adicionar. Banner and ad lists live on Main so they outlast this fragment's views, while the
 * country and the YouTube page token live in StaticValues.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.interfaces.ScrollLastListener;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.MainItem;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterMain;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterRecomendado;
import br.com.dorrodor.king.downloader.utils.conections.HttpAsync;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;
import br.com.dorrodor.king.downloader.utils.helper.StringUtil;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

import java.io.InputStream;

public class Recomendado extends Fragment {

    /**
     * Inflated layout; set in onCreateView and cleared in onDestroyView.
     */
    View view;
    /**
     * Set in onCreateView before the loader thread starts, because every loader and addItem calls
     * through it.
     */
    Activity activity;
    public RecyclerView recyclerView;
    public AdapterMain adapterMain;
    private FrameLayout flProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    LinearLayout llNoWifi;

    /**
     * Lists from the last trending and top-track loads. emAlta is also the list that the trending
     * row pages into, which is how paganationYout counts toward its cap.
     */
    private List<CardWithVersoes> emAlta, topFromDeezer;

    /**
     * Paging cursors. iRec starts at 10 because loadRecomendado shows the first 10 rows, so pages
     * use OFFSET 10, then 20 and so on. index starts at 6, then moves to 14, 22 and so on.
     */
    private int iRec = 10, index = 6;
    /**
     * Local reference to the banner that Main owns.
     */
    AdView adViewMain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        view = inflater.inflate(R.layout.recomendado, container, false);

        // Must run before setAdapter, since it binds recyclerView and gives it its layout manager.
        instance();

        AlertUtil.log("countryCodeMassa", StaticValues.getInstance().country + " // ");

        // The adapter starts empty and grows only through addItem. It gets scrollLastListener so
        // each horizontal row can ask for more items.
        adapterMain = new AdapterMain(this, new ArrayList<MainItem>(), scrollLastListener);
        recyclerView.setAdapter(adapterMain);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // One plus the last fully visible position. When no item is fully visible this is
                // 0, which the check below excludes.
                int visiveis = mLayoutManager.findLastCompletelyVisibleItemPosition() + 1;
                // True only when the last section is fully on screen. For example, with 5 sections
                // the last visible index is 4, so visiveis is 5 and equals the count. App ads load
                // only once more than 3 sections exist. This fires on every scroll event at the
                // bottom, and addItem's type check keeps the ads section single.
                if (visiveis != 0 && adapterMain.getItemCount() == visiveis) {
                    if (visiveis > 3)
                        loadAds();

                    AlertUtil.log("ScrollLastListener", "fora");
                }

                AlertUtil.log("ScrollLastListener", adapterMain.getItemCount() + " " + visiveis);
            }
        });

        activity = getActivity();
        // Disk and network reads stay off the UI thread. Each loader catches its own exceptions,
        // so one failure does not stop the loaders after it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadTags();
                loadRecomendado();
                loadPlaylists();
                loadEmAlta();
                loadHistorico();
                loadTopDeezer();
            }
        }).start();

        // Runs on the UI thread at once, in parallel with the loader thread. The banner section
        // can therefore arrive before or after the others.
        setBanner();

        return view;
    }

    /**
     * Keeps a second YouTube page request from starting while one is still running. It is set
     * before the thread starts and cleared when the thread finishes.
     */
    private boolean ytIsLoad = false;

    private void loadPlaylists() {
        try {

            // nextInt(99) + 1 gives an index from 1 to 99, so each creation shows a different
            // window of six chart playlists.
            String url = "https://api.deezer.com/chart/0/playlists?index=" + (new Random().nextInt(99) + 1) + "&limit=6";
            InputStream json = JsonUtil.getInputStream(url);
            List<CardWithVersoes> topLisPlaylist = JsonUtil.getChartPlayList(json, null);
            // 654: playlist chart section
            addItem(topLisPlaylist, "", 654, -1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTags() {
        try {
            // Tags are cached in private preferences. On the first run they are fetched and
            // stored, but no tags section is added. The section appears only on a later creation,
            // once the preference exists.
            SharedPreferences mPrefs = activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE);
            String tags = mPrefs.getString("tags", null);

            if (tags == null) {

                String url = "http://ws.audioscrobbler.com/2.0/?method=tag.getTopTags&api_key=" + Control.getKeyLastFM() + "&format=json";
                InputStream json = JsonUtil.getInputStream(url);
                List<String> topTags = JsonUtil.getTags(json);
                String topTagsString = StringUtil.arrayToString(topTags);

                activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE).edit().putString("tags", topTagsString).apply();

            } else {
                List<String> listaTags = StringUtil.stringToArray(tags);
                // Shuffled on each load so the tag order changes. Position 0 puts the section
                // first.
                Collections.shuffle(listaTags);
                // 129: tags section
                addItem(listaTags, "", 129, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadHistorico() {
        try {
            List<CardWithVersoes> historico;
            DAO dao = new DAO(getActivity());
            // The five most recent history rows, newest first.
            String query = "order by data desc limit 5";
            historico = dao.getHistorico(query);
            // Position 4 places history after the sections meant for indexes 0 to 3 once they have
            // arrived.
            addItem(historico, getString(R.string.historico), Constants.HISTORICO, 4);
            dao.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBanner() {
        try {
            // Ads show only when Main has no logged value or its days field is below 1. loadAds
            // and getAppsAd repeat this check.
            if (((Main) activity).logged == null || ((Main) activity).logged.days < 1) {
                adViewMain = ((Main) activity).adViewMain;

                // The banner is held on Main so it survives this fragment's views being rebuilt. A
                // new one is requested only when none exists or when the existing view reports
                // true from isLoading().
                if (adViewMain == null || adViewMain.isLoading()) {
                    AlertUtil.log("admob", "loadAgain");
                    ((Main) activity).adViewMain = new AdView(getContext());
                    adViewMain = ((Main) activity).adViewMain;

                    // The listener is attached after loadAd. On load the banner goes in as section
                    // 765 at position 2. On failure Main's reference is cleared, so the next
                    // setBanner builds a fresh banner.
                    adViewMain.setAdSize(AdSize.LARGE_BANNER);
                    adViewMain.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adViewMain.loadAd(adRequest);
                    adViewMain.setAdListener(new com.google.android.gms.ads.AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            AlertUtil.log("adViewMain", "loaded");

                            List ad = new ArrayList();
                            ad.add(adViewMain);
                            // 765: banner ad section
                            addItem(ad, "ad", 765, 2);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            super.onAdFailedToLoad(errorCode);

                            ((Main) activity).adViewMain = null;
                        }
                    });

                } else {
                    // The existing banner is reused without a new request. Its section is added
                    // one second later through the shared handler.
                    StaticValues.getInstance().getDurationHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlertUtil.log("admob", "memory");
                            List ad = new ArrayList();
                            ad.add(adViewMain);
                            addItem(ad, "ad", 765, 2);
                        }
                    }, 1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void instance() {
        flProgressBar = (FrameLayout) view.findViewById(R.id.flProgressBar);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        llNoWifi = (LinearLayout) view.findViewById(R.id.llNoWifi);
        llNoWifi.setVisibility(View.GONE);

        // The device locale's country becomes the regionCode of every YouTube request in this
        // class.
        StaticValues.getInstance().country = Locale.getDefault().getCountry();

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);

        // Pull to refresh only shows a toast and stops the spinner. No section is reloaded.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        AlertUtil.showAlert(Toast.makeText(getActivity(), getString(R.string.atualizado), Toast.LENGTH_LONG), getActivity());
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
        );
    }

    private void loadEmAlta() {
        try {

            new HttpAsync(getActivity());
            DAO dao = new DAO(getActivity());
            // Reads up to six cached trending rows. A cache hit skips the network and leaves
            // pageToken as it was.
            emAlta = dao.getCache("em_alta", true, "limit 6");
            dao.close();

            if (emAlta.size() > 0) {
                AlertUtil.log("sizeCache", "emAltaFromMemory");
                addItem(emAlta, activity.getString(R.string.emAlta), Constants.TOP_YOUT, -1);

            } else {
                AlertUtil.log("sizeCache", "emAltaFromNet");

                String url = "https://www.googleapis.com/youtube/v3/videos?part=snippet&chart=mostPopular&maxResults=6&regionCode=" + StaticValues.getInstance().country + "&videoCategoryId=10&key=" + Control.getKeyYoutube();
                String result = JsonUtil.getReponseString(url);

                try {
                    // Token parsing has its own try, so a response without valid JSON still
                    // reaches the item parser below.
                    JSONObject obj = new JSONObject(result);
                    // Keeps the YouTube page token that paganationYout sends for the next page;
                    // none when the chart ends here.
                    StaticValues.getInstance().pageToken = obj.optString("nextPageToken", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The network result is shown first and then written to the "em_alta" cache, which
                // the next creation reads instead of calling the API.
                emAlta = Control.getItemFromYoutubeSearch(result);
                addItem(emAlta, activity.getString(R.string.emAlta), Constants.TOP_YOUT, -1);

                DAO dao1 = new DAO(getActivity());
                dao1.insertCache(emAlta, "em_alta");
                dao1.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTopDeezer() {
        try {
            DAO dao = new DAO(getActivity());
            // Same cache-first pattern as loadEmAlta, using the "top" cache key.
            topFromDeezer = dao.getCache("top", true, "limit 6");
            dao.close();

            if (topFromDeezer.size() > 0) {

                AlertUtil.log("sizeCache", "topFromMemory");
                addItem(topFromDeezer, getString(R.string.top_musics), Constants.TOP_DEEZER, -1);

            } else {
                AlertUtil.log("sizeCache", "topFromNet");
                // A failed fetch leaves no top-tracks section and writes nothing to the cache.
                try {
                    String url = "https://api.deezer.com/chart/0/tracks&limit=6";
                    InputStream json = JsonUtil.getInputStream(url);
                    topFromDeezer = JsonUtil.getRankingFromDeezer(json);
                    addItem(topFromDeezer, getString(R.string.top_musics), Constants.TOP_DEEZER, -1);
                    DAO dao1 = new DAO(getActivity());
                    dao1.insertCache(topFromDeezer, "top");
                    dao1.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadRecomendado() {
        try {
            DAO dao = new DAO(activity);
            String query = "limit 10";
            // The first 10 recommendations; position 1 places them after the tags section.
            List<CardWithVersoes> recomendado = dao.getRecomendado(query);
            addItem(recomendado, activity.getString(R.string.recomendado), Constants.RECOMENDADO, 1);
            dao.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAds() {
        try {
            if (((Main) activity).logged == null || ((Main) activity).logged.days < 1) {

                ((Main) activity).api = new AppnextAPI(getActivity(), "APPNEXT_PLACEMENT_ID");
                // When Main holds no ads, 10 are requested. The loaded list is stored on Main and
                // on saveFrag and then shown. When ads are already cached, they are shown at once
                // through getAppsAd.
                if (((Main) activity).ads == null) {
                    try {
                        ((Main) activity).api.setAdListener(new AppnextAPI.AppnextAdListener() {
                            @Override
                            public void onError(String error) {
                                AlertUtil.log("appnext", error + " -erro");
                            }

                            @Override
                            public void onAdsLoaded(final ArrayList<AppnextAd> apps) {
                                AlertUtil.log("appnext", "loaded");
                                try {
                                    ((Main) activity).ads = apps;
                                    getAppsAd(((Main) activity).ads);

                                    if (((Main) activity).ads != null)
                                        ((Main) activity).saveFrag.ads = ((Main) activity).ads;

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        ((Main) activity).api.loadAds(new AppnextAdRequest().setCount(10).setPostback("1,7,-k^(CA>lU!j[Xc#"));

                    } catch (Exception e) {
                        // Setup failures are reported to Crashlytics instead of only being
                        // printed.
                        com.crashlytics.android.Crashlytics.logException(e);
                    }

                } else {
                    StaticValues.getInstance().getDurationHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {

                        }
                    }, 1000);
                    getAppsAd(((Main) activity).ads);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * itens must not be null: size() would throw, and the catch would drop the section. An empty
     * list adds nothing, so the progress view stays visible.
     */
    public void addItem(final List itens, final String titulo, final int tipo, final int position) {
        try {
            if (itens.size() > 0) {
                // Returns if any section already has this type, so repeated calls from scrolling
                // or banner reuse never duplicate a section. The check runs on the calling thread,
                // before the insertion is posted.
                for (int i = 0; i < adapterMain.getItemCount(); i++) {
                    if (adapterMain.mainItems.get(i).tipo == tipo)
                        return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: with only the tags section present (count 1), the banner's
                        // position 2 exceeds the count, so it is appended at index 1.
                        // Recommendations at position 1 with count 1 would instead be inserted at
                        // index 1.
                        MainItem mainItem = new MainItem();
                        mainItem.itens = itens;
                        mainItem.tipo = tipo;
                        mainItem.title = titulo;

                        // A position of -1 appends the section at the end; any other value inserts
                        // it at that index, or at the end while fewer sections have arrived,
                        // because sections arrive in no fixed order.
                        if (position != -1 && position <= adapterMain.getItemCount())
                            adapterMain.add(position, mainItem);
                        else
                            adapterMain.add(mainItem);

                        // The first section to arrive hides the progress view and the
                        // no-connection view.
                        flProgressBar.setVisibility(View.GONE);
                        llNoWifi.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on whatever thread calls onLast, with the database read happening there too. Items go
     * straight into the row's adapter, not through adicionar.
     */
    private void paganationRecomendado(AdapterMain.MyViewHolder holder) {
        try {
            DAO dao = new DAO(activity);
            String query = "limit 10 OFFSET " + iRec;
            List<CardWithVersoes> recomendado = dao.getRecomendado(query);
            dao.close();
            // Advances by 10 even when fewer rows came back. For example, after 10 rows at OFFSET
            // 10 the next page reads OFFSET 20.
            iRec += 10;
            for (int i = 0; i < recomendado.size(); i++) {
                ((AdapterRecomendado) holder.rv.getAdapter()).add(recomendado.get(i));
            }
            recomendado.clear();
        } catch (Exception e) {
            e.printStackTrace();
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /** A page goes into the row on the UI thread, never while the row is laid out. */
    private void adicionar(final AdapterMain.MyViewHolder holder, final List<CardWithVersoes> page) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < page.size(); i++) {
                    ((AdapterRecomendado) holder.rv.getAdapter()).add(page.get(i));
                }
            }
        });
    }

    private void paganationDeezer(final AdapterMain.MyViewHolder holder) {
        // The row's spinner is shown on the calling thread before the fetch thread starts.
        holder.progressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The first chart load takes 6 tracks, and each page takes 8 from index.
                    try {
                        String url = "https://api.deezer.com/chart/0/tracks&limit=8&index=" + index;
                        // index advances before the request, so a failed fetch still moves on. A
                        // page read at 6 leaves index at 14 for the next call.
                        index = index + 8;
                        InputStream json = JsonUtil.getInputStream(url);
                        adicionar(holder, JsonUtil.getRankingFromDeezer(json));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Inner failures are caught above, so the spinner is hidden whether or not a
                    // page arrived.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Routes a row's end-of-list event by section type. Trending, top tracks, recommendations and
     * playlist rows page; every other type is ignored. The playlist type (654) reuses the
     * recommendations pager.
     */
    private ScrollLastListener scrollLastListener = new ScrollLastListener() {
        @Override
        public void onLast(AdapterMain.MyViewHolder holder, int tipo) {
            AlertUtil.log("ScrollLastListener", "dentro");

            if (tipo == Constants.TOP_DEEZER)
                paganationDeezer(holder);

            else if (tipo == Constants.TOP_YOUT)
                paganationYout(holder);

            else if (tipo == Constants.RECOMENDADO)
                paganationRecomendado(holder);

            else if (tipo == 654)
                paganationRecomendado(holder);
        }
    };

    private void paganationYout(final AdapterMain.MyViewHolder holder) {
        // YouTube paging stops once emAlta holds 25 entries. Pages of 4 go into the row's
        // adapter, whose list is emAlta itself, so each page counts toward the cap.
        if (emAlta.size() < 25) {
            // The spinner is shown even when a request is already running and no new one starts.
            holder.progressBar.setVisibility(View.VISIBLE);
            if (!ytIsLoad) {
                ytIsLoad = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Sends the page token saved by the previous trending response, asking
                            // for 4 more videos in the same country.
                            String url = "https://www.googleapis.com/youtube/v3/videos?part=snippet&pageToken=" + StaticValues.getInstance().pageToken + "&chart=mostPopular&maxResults=4&regionCode=" + StaticValues.getInstance().country + "&videoCategoryId=10&key=" + Control.getKeyYoutube();

                            String result = StaticValues.getInstance().getHttp().getJson(url);

                            try {
                                JSONObject obj = new JSONObject(result);
                                // Replaced by each response's token, or null when the response
                                // carries none.
                                StaticValues.getInstance().pageToken = obj.optString("nextPageToken", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                adicionar(holder, Control.getItemFromYoutubeSearch(result));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            });

                            // Cleared only after the UI update is posted, so the next end-of-row
                            // event can fetch again.
                            ytIsLoad = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Builds a new horizontal list on each call. It uses activity, so it works only after
     * onCreateView has set that field.
     */
    public RecyclerView getRecyclerView() {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        return recyclerView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The adapter's ad removal runs before the view is released. The reference is then nulled
        // so the fragment no longer holds the layout.
        adapterMain.removeAd();
        view = null;
        super.onDestroyView();
    }

    /**
     * Adds an app-ads section at the end, but only for users who get ads and only when the list is
     * non-empty. It is called from the ad load callback and from loadAds' cached branch. A null
     * list throws inside the runnable, where it is caught.
     */
    public void getAppsAd(final List<AppnextAd> apps) {

        if (((Main) activity).logged == null || ((Main) activity).logged.days < 1) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (apps.size() > 0) {
                            addItem(apps, getString(R.string.install_app), Constants.ADS, -1);
                            llNoWifi.setVisibility(View.GONE);
                            flProgressBar.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
