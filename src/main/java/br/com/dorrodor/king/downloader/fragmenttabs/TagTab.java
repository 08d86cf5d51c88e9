/*
 * Shows a Last.fm tag's top tracks, albums or artists in a paged list, with tipo choosing the API
 * method and the JsonUtil parser. onCreateView reads the "tag" and "tipo" arguments, then either
 * reuses a list kept in Main's saved-fragment holder or calls loadDataNet, which hands the
 * first-page URL to getItemFromNet. That method fetches and parses on a new thread, and setAdapter
 * attaches the result on the UI thread. When the scroll listener sees the last item fully visible,
 * it builds the next page URL, and paganation appends that page to the adapter. Both loaders share
 * the cNet retry counter, and the pagination flag keeps page requests from overlapping.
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

public class TagTab extends Fragment {

    /**
     * Sent as the "tag" request parameter on every request; tag + "" turns a null tag into the
     * text "null".
     */
    private String tag;
    /**
     * Replaced by the "tipo" argument in onCreateView. It picks the API method and parser, and
     * tipo + 10 is this tab's key in Main's saved-fragment holder.
     */
    int tipo = Constants.PLAYLISTS;
    View view;
    private Activity activity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AppCompatButton btnTryAgain;
    private FastScrollRecyclerView recyclerView;
    private AdapterArtistasNet adapterTop;
    private LinearLayout llTab;
    private FrameLayout flProgressBar;
    /**
     * Items shown in the list; the scroll listener compares its size with the last visible
     * position and derives the next page number from it.
     */
    private List<CardWithVersoes> list;
    private NestedScrollView llNoData;
    /**
     * Retry counter shared by getItemFromNet and paganation; a failed request is repeated while it
     * is below 2.
     */
    private int cNet = 0;
    /**
     * URL of the next page, or null once a short page shows that the end was reached; it is kept
     * across recreation through the Bundle.
     */
    private String nextListLink = "";
    /**
     * Page size sent as the limit parameter, also used to spot a short last page and to number the
     * next page.
     */
    private int limit = 10;
    /**
     * True while a page request is running, so further scroll events at the bottom do not start
     * another one.
     */
    private boolean pagination = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.artista, container, false);
        // An empty listener still makes the root view clickable, so taps on blank areas stop here
        // instead of reaching views beneath the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // getArguments() must hold both keys; a missing "tipo" reads as 0, and unless 0 matches
        // MUS, ALB or ART, no request is made.
        tag = getArguments().getString("tag");
        tipo = getArguments().getInt("tipo");

        activity = getActivity();

        // On recreation the list comes from Main's saved-fragment holder, written by
        // onSaveInstanceState under tipo + 10, not from the Bundle; the cast requires Main as
        // host.
        if (savedInstanceState != null) {
            list = (List<CardWithVersoes>) ((Main) getActivity()).getSaveFragment().lists.get(tipo + 10);
            nextListLink = savedInstanceState.getString("nextListLink");

        }

        // Must run before the button and recycler view are touched below, since it assigns those
        // fields.
        instance(view);

        btnTryAgain.setVisibility(View.VISIBLE);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataNet();
            }
        });

        // A restored, non-empty list is shown at once; otherwise, on first creation or with an
        // empty saved list, the first page is fetched.
        if (savedInstanceState != null && list != null && list.size() != 0) {
            adapterTop = new AdapterArtistasNet(activity, this, list, tipo);
            recyclerView.setAdapter(adapterTop);
            flProgressBar.setVisibility(View.GONE);

            if (list == null || list.size() == 0) {
                llNoData.setVisibility(View.VISIBLE);

            }
        } else {
            loadDataNet();
        }

        return view;
    }

    /**
     * Builds the first-page URL with no page parameter; for example, a limit of 10 adds
     * "&limit=10". A tipo outside MUS, ALB and ART sends nothing.
     */
    private void loadDataNet() {
        if (tipo == Constants.MUS) {
            getItemFromNet("https://ws.audioscrobbler.com/2.0/?method=tag.gettoptracks&api_key=" + Control.getKeyLastFM() + "&format=" + "json" + "&limit=" + limit, tipo);
        } else if (tipo == Constants.ALB) {
            getItemFromNet("https://ws.audioscrobbler.com/2.0/?method=tag.gettopalbums&api_key=" + Control.getKeyLastFM() + "&format=" + "json" + "&limit=" + limit, tipo);
        } else if (tipo == Constants.ART) {
            getItemFromNet("https://ws.audioscrobbler.com/2.0/?method=tag.gettopartists&api_key=" + Control.getKeyLastFM() + "&format=" + "json" + "&limit=" + limit, tipo);
        }
    }

    /**
     * Fetches one more page from url and appends it to the adapter, and does nothing while offline
     * or while another page is loading. A failure either ends paging, when the parser reports that
     * the list ran out, or retries through cNet.
     */
    public void paganation(final String url) {
        if (Control.isOnline(getContext()) && !pagination) {
            pagination = true;
            // The swipe spinner marks a page load in progress and is stopped on both success and
            // failure.
            mSwipeRefreshLayout.setRefreshing(true);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Skips the request when the host activity is no longer running.
                        if (AlertUtil.isRunning(activity)) {
                            Map<String, String> params = new HashMap<>();


                            params.put("tag", tag + "");

                            InputStream inputStream = JsonUtil.get(url, params);
                            // Results go into the news field, which the UI runnable below reads
                            // after this worker has written it.
                            if (tipo == Constants.MUS) {
                                news = JsonUtil.getTracksTag(inputStream);
                            } else if (tipo == Constants.ALB) {
                                news = JsonUtil.getTopAlbumsArtistLF(inputStream, "albums");
                            } else if (tipo == Constants.ART) {
                                news = JsonUtil.getArtistsSimilarLF(inputStream, "topartists");
                            }

                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // cleared as the page goes into the list
                                    pagination = false;
                                    try {
                                        mSwipeRefreshLayout.setRefreshing(false);

                                        // Each parsed item is appended through the adapter, so
                                        // rows already shown stay in place.
                                        for (int x = 0; x < news.size(); x++) {
                                            adapterTop.add(news.get(x));
                                        }

                                        // The buffer is emptied and nulled once its items are
                                        // handed to the adapter, so it never carries one page into
                                        // the next.
                                        news.clear();
                                        news = null;

                                    } catch (Exception e) {
                                        e.printStackTrace();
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

                                        // this parser error means there are no more items
                                        if (e.getMessage() != null && e.getMessage().equals("Expected BEGIN_ARRAY but was NAME")) {
                                            AlertUtil.showAlert(
                                                    Toast.makeText(activity, activity.getString(R.string.ultimo_item), Toast.LENGTH_LONG),
                                                    activity);
                                        } else {
                                            try {
                                                // Example: the first failure with cNet 0 retries and
                                                // leaves 1, the second retries and leaves 2, and the
                                                // third sets -1, so the increment below leaves 0 and
                                                // a toast is shown.
                                                if (cNet < 2) {
                                                    paganation(url);
                                                } else {
                                                    cNet = -1;
                                                    // A non-null nextListLink means more pages were
                                                    // expected, so the failure is reported as lost
                                                    // connection; null reports the last item instead.
                                                    if (nextListLink != null) {
                                                        AlertUtil.showAlert(
                                                                Toast.makeText(activity, getResources().getString(R.string.desconectado), Toast.LENGTH_LONG),
                                                                activity);
                                                    } else {
                                                        AlertUtil.showAlert(
                                                                Toast.makeText(activity, activity.getString(R.string.ultimo_item), Toast.LENGTH_LONG),
                                                                activity);
                                                    }
                                                }
                                                cNet++;
                                            } catch (final Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * Binds the views, sets up a vertical layout manager, and installs the refresh and scroll
     * listeners that drive paging.
     */
    private void instance(View view) {

        llTab = (LinearLayout) view.findViewById(R.id.llTab);

        btnTryAgain = (AppCompatButton) view.findViewById(R.id.btnTryAgain);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLinearLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(mLinearLayoutManager);

        flProgressBar = (FrameLayout) view.findViewById(R.id.flProgressBar);

        llNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        llNoData.setVisibility(View.GONE);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Tints the spinner with Main's colorPrimary, so activity must already be set by onAttach
        // and be a Main.
        progressBar.getIndeterminateDrawable().setColorFilter(((Main) activity).colorPrimary, PorterDuff.Mode.MULTIPLY);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);
        // Pulling to refresh only shows the R.string.atualizado toast and stops the spinner; no
        // data is reloaded.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                AlertUtil.showAlert(
                        Toast.makeText(activity, activity.getString(R.string.atualizado), Toast.LENGTH_LONG),
                        activity);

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

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires when the last item is completely visible; for example, 10 items with last
                // fully visible position 9 gives 10 == 9 + 1. list must be non-null here.
                if (list.size() == linearLayoutManager.findLastCompletelyVisibleItemPosition() + 1) {

                    // Example: 25 items with limit 10 leave a remainder of 5, so no further page
                    // is requested.
                    if (list.size() % limit != 0) {
                        // a page shorter than the limit was the last one
                        nextListLink = null;
                    } else if (tipo == Constants.MUS) {
                        AlertUtil.log("findLastCompletely", "findLastCompletelyVisibleItemPosition");
                        // Example: 20 items with limit 10 ask for page 3 (20 / 10 + 1).
                        nextListLink = "https://ws.audioscrobbler.com/2.0/?method=tag.gettoptracks&api_key=" + Control.getKeyLastFM() + "&format=" + "json" + "&limit=" + limit + "&page=" + (list.size() / limit + 1);
                    } else if (tipo == Constants.ALB) {
                        nextListLink = "https://ws.audioscrobbler.com/2.0/?method=tag.gettopalbums&api_key=" + Control.getKeyLastFM() + "&format=" + "json" + "&limit=" + limit + "&page=" + (list.size() / limit + 1);
                    } else if (tipo == Constants.ART) {
                        nextListLink = "https://ws.audioscrobbler.com/2.0/?method=tag.gettopartists&api_key=" + Control.getKeyLastFM() + "&format=" + "json" + "&limit=" + limit + "&page=" + (list.size() / limit + 1);
                    }

                    // paganation ignores the call while a page is loading, so repeated scroll
                    // events at the bottom do not stack requests.
                    if (nextListLink != null) {
                        paganation(nextListLink);
                    } else {
                        AlertUtil.showAlert(
                                Toast.makeText(activity, activity.getString(R.string.ultimo_item), Toast.LENGTH_LONG),
                                activity);
                    }
                }
            }
        });

    }

    /**
     * Loads the first page: it shows the progress frame, fetches and parses on a new thread, and
     * then setAdapter attaches the new adapter on the UI thread. Failures retry through cNet until
     * the no-data view and a snackbar are shown. The tipo parameter, not the field, picks the
     * parser.
     */
    public void getItemFromNet(final String url, final int tipo) {

        flProgressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (AlertUtil.isRunning(activity)) {
                        Map<String, String> params = new HashMap<>();

                        params.put("tag", tag + "");

                        InputStream inputStream = JsonUtil.get(url, params);
                        if (tipo == Constants.MUS) {
                            list = JsonUtil.getTracksTag(inputStream);
                        } else if (tipo == Constants.ALB) {
                            list = JsonUtil.getTopAlbumsArtistLF(inputStream, "albums");
                        } else if (tipo == Constants.ART) {
                            list = JsonUtil.getArtistsSimilarLF(inputStream, "topartists");
                        }

                        // The adapter is built on the worker thread but only attached to the
                        // recycler view by setAdapter on the UI thread.
                        adapterTop = new AdapterArtistasNet(activity, TagTab.this, list, tipo);
                        setAdapter();
                    }
                } catch (final Exception e) {
                    try {
                        if (AlertUtil.isRunning(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    try {
                                        // The retry is started from the UI thread, where this
                                        // method's first step, showing the progress frame, must
                                        // run. Example: cNet 0 and 1 retry; at 2 it is set to 0,
                                        // and the increment below leaves 1.
                                        if (cNet < 2) {
                                            getItemFromNet(url, tipo);
                                        } else {
                                            cNet = 0;
                                            flProgressBar.setVisibility(View.GONE);
                                            llNoData.setVisibility(View.VISIBLE);

                                            AlertUtil.showAlert(
                                                    Snackbar.make(llTab, getResources().getString(R.string.desconectado), Snackbar.LENGTH_LONG),
                                                    getActivity());

                                        }
                                        cNet++;
                                    } catch (final Exception e) {
                                        e.printStackTrace();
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

    /**
     * Runs on the UI thread. A non-empty list is attached and the progress and no-data views are
     * hidden; an empty list shows the no-data view and leaves the progress frame as it was.
     */
    private void setAdapter() {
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

    /**
     * Stores the host before onCreateView runs; instance relies on it for the Main color cast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            if (context != null)
                this.activity = (FragmentActivity) context;
        }

    }

    /**
     * The model list is kept in Main's saved-fragment holder under tipo + 10 rather than in the
     * Bundle, replacing any earlier entry; only nextListLink goes into the Bundle.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString("nextListLink", nextListLink);

        ((Main) getActivity()).getSaveFragment().lists.remove(tipo + 10);
        ((Main) getActivity()).getSaveFragment().lists.put(tipo + 10, list);
    }

    /**
     * Detaches the adapter and unbinds drawables before dropping the view and activity references.
     */
    @Override
    public void onDestroyView() {

        AlertUtil.log("onDestroyView", "onDestroyView");

        recyclerView.setAdapter(null);

        Control.unbindDrawables(view);
        view = null;
        activity = null;

        super.onDestroyView();
    }

    /**
     * Buffer for one page, written by paganation's worker thread and read and cleared on the UI
     * thread.
     */
    List<CardWithVersoes> news = null;

}
