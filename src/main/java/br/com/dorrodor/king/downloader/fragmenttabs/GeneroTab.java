/*
 * Shows a music genre's artists or radios in a fast-scroll list, choosing which by the "tipo"
 * argument and the genre by "idGenero". onCreateView either reuses a list kept in the host Main
 * activity's save fragment or calls loadDataNet, which builds the Deezer request and passes it to
 * getItemFromNet. That method reads and parses the JSON on a new thread, builds an AdapterTop
 * there and posts it to the UI thread through setAdapter. On failure it retries up to twice before
 * showing the no-data view. onSaveInstanceState stores the list under the same key, tipo + 10,
 * that onCreateView reads back.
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

public class GeneroTab extends Fragment {
    /**
     * Only a default; onCreateView overwrites it from the arguments before any load starts.
     */
    int tipo = Constants.PLAYLISTS;

    View view;
    private Activity activity;
    private FastScrollRecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AdapterTop adapterTop;
    private FrameLayout flProgressBar;
    private LinearLayout llTab;
    private NestedScrollView llNoData;
    private AppCompatButton btnTryAgain;
    private String idGenero;
    private List<CardWithVersoes> list;
    /**
     * Number of retries made for the current load; it is -1 only for a moment after giving up, and
     * is then stepped back to 0.
     */
    private int cNet = 0;
    private String nextListLink = "";
    private boolean pagination = false;


    public GeneroTab() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.artista, container, false);
        // Setting a listener makes the root clickable, so taps on empty space are consumed here
        // instead of reaching views behind the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        // The arguments bundle must be present and carry both "idGenero" and "tipo"; loadDataNet
        // and the save key both depend on them.
        idGenero = getArguments().getString("idGenero");
        tipo = getArguments().getInt("tipo");
        activity = getActivity();

        if (savedInstanceState != null) {
            // The list is kept in the activity's save fragment, not in the Bundle, under tipo +
            // 10, so artist and radio tabs keep separate entries.
            list = (List<CardWithVersoes>) ((Main) getActivity()).getSaveFragment().lists.get(tipo + 10);
            nextListLink = savedInstanceState.getString("nextListLink");
        }

        instance(view);
        btnTryAgain.setVisibility(View.VISIBLE);
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataNet();
            }
        });


        // A fresh network load runs on first creation, and also after recreation when no saved
        // list exists or it is empty.
        if (savedInstanceState == null || list == null || list.size() == 0) {
            loadDataNet();
        } else {
            // Radios use the RADIO item type and every other tipo uses ART, matching the adapters
            // that getItemFromNet builds.
            adapterTop = new AdapterTop(activity, GeneroTab.this, list, tipo == Constants.PLAYLISTS ? Constants.RADIO : Constants.ART);
            recyclerView.setAdapter(adapterTop);
            flProgressBar.setVisibility(View.GONE);

            if (list == null || list.size() == 0)
                llNoData.setVisibility(View.VISIBLE);
        }
        return view;
    }

    private void loadDataNet() {
        // Only ART and PLAYLISTS issue a request; any other tipo starts no load.
        if (tipo == Constants.ART) {
            // Asks for at most 40 artists of the genre, as JSON.
            getItemFromNet("https://api.deezer.com/genre/" + idGenero + "/artists?limit=40" + "&output=json", tipo);

        } else if (tipo == Constants.PLAYLISTS) {
            getItemFromNet("https://api.deezer.com/genre/" + idGenero + "/radios", tipo);
        }
    }

    private void instance(View view) {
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
        llNoData.setVisibility(View.GONE);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Tints the spinner with Main's colorPrimary, so the host activity must be Main.
        progressBar.getIndeterminateDrawable().setColorFilter(((Main) activity).colorPrimary, android.graphics.PorterDuff.Mode.MULTIPLY);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);
        // Pull-to-refresh does not reload anything; it only shows the "updated" toast and stops
        // the spinner at once.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AlertUtil.showAlert(Toast.makeText(activity, activity.getString(R.string.atualizado), Toast.LENGTH_LONG), activity);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }


    /**
     * The tipo parameter shadows the field; the same link and tipo are passed again on each retry.
     * The progress bar is shown here on the calling thread, so this must be called from the UI
     * thread.
     */
    public void getItemFromNet(final String link, final int tipo) {
        flProgressBar.setVisibility(View.VISIBLE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream inputStream = JsonUtil.getInputStream(link);
                    // Results are applied only while the activity is still running; otherwise the
                    // parsed stream is dropped and no UI is touched.
                    if (AlertUtil.isRunning(activity)) {

                        if (tipo == Constants.ART) {
                            list = JsonUtil.getChartArt(inputStream);

                            // The list and adapter are built on the worker thread, but only
                            // setAdapter touches the RecyclerView.
                            adapterTop = new AdapterTop(activity, GeneroTab.this, list, Constants.ART);
                            setAdapter();

                            AlertUtil.log("artista", list.size() + "");
                        } else if (tipo == Constants.PLAYLISTS) {
                            list = JsonUtil.getChartPlayList(inputStream, null);

                            // Radios use the RADIO adapter type, here and for a restored list in
                            // onCreateView.
                            adapterTop = new AdapterTop(activity, GeneroTab.this, list, Constants.RADIO);
                            setAdapter();

                            AlertUtil.log("artista", list.size() + "");
                        }

                        // Success clears the progress and no-data views and resets the retry count
                        // for the next load.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                flProgressBar.setVisibility(View.GONE);
                                llNoData.setVisibility(View.GONE);
                                cNet = 0;
                            }
                        });
                    }
                } catch (final Exception e) {
                    try {
                        if (AlertUtil.isRunning(activity)) {

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Retry trace: first failure with cNet 0 retries and sets
                                        // cNet to 1; the second failure retries and sets it to 2;
                                        // the third gives up, so a load makes three attempts in
                                        // all.
                                        if (cNet < 2) {
                                            getItemFromNet(link, tipo);
                                        } else {
                                            cNet = -1;
                                            flProgressBar.setVisibility(View.GONE);
                                            llNoData.setVisibility(View.VISIBLE);
                                            AlertUtil.showAlert(Snackbar.make(llTab, getResources().getString(R.string.desconectado), Snackbar.LENGTH_LONG), getActivity());
                                        }
                                        // Runs after both branches; after giving up it brings cNet
                                        // back to 0 for the next attempt.
                                        cNet = cNet + 1;
                                    } catch (Exception error) {
                                        error.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception error) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * Posts to the UI thread because getItemFromNet calls this from its worker thread.
     */
    private void setAdapter() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapterTop);
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            if (context != null) {
                // The cast works because any activity hosting this fragment is a FragmentActivity;
                // the null check inside the instanceof test can never fail.
                activity = (FragmentActivity) context;
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is put in the activity's save fragment rather than the Bundle; onCreateView
        // reads it back under the same tipo + 10 key.
        outState.putString("nextListLink", nextListLink);

        ((Main) getActivity()).getSaveFragment().lists.remove(tipo + 10);
        ((Main) getActivity()).getSaveFragment().lists.put(tipo + 10, list);
    }

    @Override
    public void onDestroyView() {
        AlertUtil.log("onDestroyView", "onDestroyView");
        // Detaching the adapter and unbinding drawables lets the old view tree, and the bitmaps it
        // holds, be released once the view is gone.
        recyclerView.setAdapter(null);

        Control.unbindDrawables(view);
        view = null;
        activity = null;

        super.onDestroyView();
    }
}
