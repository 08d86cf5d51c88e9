/*
 * Lists folders for browsing: with no path set it shows the device's storage roots, otherwise the
 * subfolders of homePath and, unless folder picking is on, the music files found there. search
 * builds the list on a new thread and posts the UI update, which creates an AdapterFile with the
 * open-directory listener. That listener comes from setOpenDirListener or, if unset, from the
 * parent fragment. setPath, setSelecionarPath and setOpenDirListener must be called before the
 * view is created, because onCreateView starts the first search at once.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.interfaces.AsyncResponse;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.StorageUtil;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterFile;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListeFiles extends Fragment {
    NestedScrollView nsNoData;
    List<CardWithVersoes> paths = new ArrayList<>();
    /**
     * Null means the storage roots are listed instead of a directory.
     */
    String homePath;
    private Bundle arguments;
    private Activity activity;
    private RecyclerView recyclerView;
    private FrameLayout flProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * When true, only folders are listed and music files are left out.
     */
    private boolean selecionarPath = false;
    private AsyncResponse openDirListener;


    public ListeFiles() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.itens_principais, container, false);
        activity = getActivity();
        instance(view);

        arguments = getArguments();
        // The first search starts as soon as the view exists, so the setters must have run by
        // then.
        search(arguments);
        return view;
    }


    private void search(final Bundle arguments) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new list is filled here, so the list the shown adapter holds is never
                    // changed off the UI thread.
                    paths = new ArrayList<>();
                    // Each storage root becomes one entry, titled by its last path segment and
                    // linking to the full path.
                    if (homePath == null) {
                        AlertUtil.log("arguments", homePath + "");

                        String[] sdCards = StorageUtil.getsdCards();
                        for (int c = 0; c < sdCards.length; c++) {
                            CardWithVersoes cardWithVersoes = new CardWithVersoes();
                            // Trailing empty pieces are dropped by split, so "/mnt/sdcard/" gives
                            // "sdcard" as the title.
                            String[] arrayPath = sdCards[c].split("/");
                            cardWithVersoes.setTitulo(arrayPath[arrayPath.length - 1]);
                            cardWithVersoes.setLink(sdCards[c]);
                            cardWithVersoes.setSubTitulo(null);
                            ListeFiles.this.paths.add(cardWithVersoes);
                        }

                    } else {
                        AlertUtil.log("arguments", homePath + "");

                        File dir = new File(homePath);
                        // Only directories are added here; music files are appended after them, so
                        // folders come first in the list.
                        for (File fi : dir.listFiles()) {
                            if (fi.isDirectory()) {
                                CardWithVersoes cardWithVersoes = new CardWithVersoes();
                                cardWithVersoes.setTitulo(fi.getName());
                                cardWithVersoes.setLink(fi.getAbsolutePath());
                                cardWithVersoes.setSubTitulo(null);
                                ListeFiles.this.paths.add(cardWithVersoes);
                            }
                        }

                        // Music entries come from SDCardUtil and are added only when not in
                        // folder-picking mode.
                        if (!selecionarPath) {
                            List<CardWithVersoes> musicas = SDCardUtil.getMusicsFromPath(homePath, getActivity());
                            ListeFiles.this.paths.addAll(musicas);
                        }
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertUtil.log("openDirListener", openDirListener + "");

                            // If no listener was set, it is taken from the parent: an FtFIle
                            // parent is tried first, and a failed cast falls back to FtFIleAlert.
                            if (openDirListener == null) {
                                try {
                                    openDirListener = ((FtFIle) getParentFragment()).openDirListener;
                                } catch (Exception e) {
                                    openDirListener = ((FtFIleAlert) getParentFragment()).openDirListener;
                                }
                            }

                            // A new adapter is built on every search, so a refresh replaces the
                            // whole list.
                            AdapterFile adapterFile = new AdapterFile(activity, ListeFiles.this, paths, openDirListener);
                            recyclerView.setAdapter(adapterFile);
                            flProgressBar.setVisibility(View.GONE);
                            if (paths.size() == 0)
                                nsNoData.setVisibility(View.VISIBLE);

                            // Stops the pull-to-refresh spinner, since a refresh runs this same
                            // search.
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    public void instance(View view) {
        nsNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        flProgressBar = (FrameLayout) view.findViewById(R.id.flProgressBar);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager llM = new LinearLayoutManager(getActivity());
        llM.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llM);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                search(arguments);
            }
        });
    }


    public void setSelecionarPath(boolean selecionarPath) {
        this.selecionarPath = selecionarPath;
    }

    public void setOpenDirListener(AsyncResponse openDirListener) {
        this.openDirListener = openDirListener;
    }

    public void setPath(String path) {
        this.homePath = path;
    }
}
