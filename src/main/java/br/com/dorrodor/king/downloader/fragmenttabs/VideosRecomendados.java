/*
 * Shows an artist chart in the same layout as TagTab, through AdapterTop. The public
 * getItemFromNet opens the URL's stream on a new thread and parses it with JsonUtil.getChartArt
 * when tipo is ART. It then posts the adapter, followed by the view updates, to the UI thread, and
 * failures retry through cNet. onCreateView only wires the views and reattaches a list that this
 * instance already holds, and the swipe gesture just shows a toast.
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
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterTop;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.InputStream;
import java.util.List;

public class VideosRecomendados extends Fragment {

    /**
     * Root view, nulled in onDestroyView after its drawables are unbound.
     */
    View view;
    private Activity activity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AppCompatButton btnTryAgain;
    private FastScrollRecyclerView recyclerView;
    private AdapterTop adapterTop;
    private LinearLayout llTab;
    private FrameLayout flProgressBar;
    /**
     * Set on the worker thread by getItemFromNet; onCreateView reuses it only when it already has
     * items.
     */
    private List<CardWithVersoes> list;
    private NestedScrollView llNoData;
    /**
     * Retry counter for getItemFromNet; it is reset to 0 after a successful load, and a failure is
     * repeated while it is below 2.
     */
    private int cNet = 0;
    /**
     * Read back from the Bundle key "nextListLink" when the fragment is recreated.
     */
    private String nextListLink = "";
    private boolean pagination = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.artista, container, false);
        // As in TagTab, the empty listener makes the root clickable, so taps on blank areas stop
        // here.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        activity = getActivity();

        if (savedInstanceState != null) {
            nextListLink = savedInstanceState.getString("nextListLink");
        }

        // Must run before btnTryAgain and recyclerView are used below, since it assigns them.
        instance(view);

        btnTryAgain.setVisibility(View.VISIBLE);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The Bundle does not hold the list, so this branch needs list to still be set on this
        // fragment instance; otherwise nothing is loaded here.
        if (savedInstanceState != null && list != null && list.size() != 0) {
            adapterTop = new AdapterTop(activity, this, list, Constants.ART);
            recyclerView.setAdapter(adapterTop);
            flProgressBar.setVisibility(View.GONE);

            if (list == null || list.size() == 0) {
                llNoData.setVisibility(View.VISIBLE);

            }
        }

        return view;
    }

    private void loadDataNet() {

    }

    /**
     * Same view wiring as TagTab but with no scroll listener, so the list is never paged.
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
        // Requires activity to be a Main, set by onAttach.
        progressBar.getIndeterminateDrawable().setColorFilter(((Main) activity).colorPrimary, PorterDuff.Mode.MULTIPLY);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);
        // Refresh only shows the R.string.atualizado toast and stops the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                AlertUtil.showAlert(
                        Toast.makeText(activity, activity.getString(R.string.atualizado), Toast.LENGTH_LONG),
                        activity);

                mSwipeRefreshLayout.setRefreshing(false);

            }
        });

    }

    /**
     * Fetches url on a new thread and fills the list. tipo must be ART for anything to be parsed,
     * though a successful request hides the progress frame either way.
     */
    public void getItemFromNet(final String url, final int tipo) {

        flProgressBar.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The stream is opened before the running check, so the request is made even if
                // the activity has already gone; it is closed however the load ends.
                try (InputStream inputStream = JsonUtil.getInputStream(url)) {

                    if (AlertUtil.isRunning(activity)) {
                        // Other tipo values skip parsing and leave list and the adapter as they
                        // were.
                        if (tipo == Constants.ART) {

                            list = JsonUtil.getChartArt(inputStream);

                            adapterTop = new AdapterTop(activity, VideosRecomendados.this, list, Constants.ART);
                            // setAdapter and the runnable below are both posted from this thread
                            // in order, so the adapter is attached before the progress frame is
                            // hidden.
                            setAdapter();

                            AlertUtil.log("artista", "" + list.size());

                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                flProgressBar.setVisibility(View.GONE);
                                llNoData.setVisibility(View.GONE);
                                // A success clears the retry count, so the next load starts with
                                // two retries.
                                cNet = 0;
                            }
                        });

                    }
                } catch (final Exception e) {
                    try {
                        if (AlertUtil.isRunning(activity)) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {

                                    try {
                                        // Example: the first failure with cNet 0 retries and
                                        // leaves 1, the second retries and leaves 2, and the third
                                        // shows the no-data view and a snackbar.
                                        if (cNet < 2) {
                                            getItemFromNet(url, tipo);
                                        } else {
                                            // Reset so that, after the increment below, a later
                                            // call gets two fresh retries.
                                            cNet = -1;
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
     * Only attaches the adapter; view visibility is handled by the runnable posted after it in
     * getItemFromNet.
     */
    private void setAdapter() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                recyclerView.setAdapter(adapterTop);
            }
        });
    }

    /**
     * Stores the host, which instance needs for the Main color cast.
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

}
