/*
 * Shows one tab of music listings in a scrolling list, fetched as JSON on background threads and
 * handed to an AdapterTop. The tab number picks both the request URL and the JsonUtil parser: 1
 * genres, 2 artists, 3 albums and 4 playlists from the Deezer chart API, and 5 similar tracks from
 * Last.fm built from the search string. onCreateView either restores a list kept by the host Main
 * activity or calls onItemSelected, which loads the first page through getTabTopActivity.
 * Scrolling to the last item calls paganation to append more. Worker threads touch views only
 * through runOnUiThread, and setOK and showErroWifi switch between the list, the progress frame
 * and the no-data panel.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import java.util.ArrayList;
import java.util.List;

public class TabInicio extends Fragment {
    private AdapterTop adapterTop;
    private FastScrollRecyclerView recyclerView;
    /**
     * Full item list shown by the adapter; replaced by each first load and saved across recreation
     * under key tab + 100.
     */
    private List<CardWithVersoes> todasAsItem = new ArrayList<>();
    private Button btnTryAgain;
    NestedScrollView llNoData;
    private LinearLayout llTab;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FrameLayout frameLayout;
    private String conexao_ruim;
    /**
     * Retry counter for failed requests, shared by the first-load and pagination paths, so
     * failures in one count toward the other's limit.
     */
    int cNet = 0;
    boolean erro = false;
    /**
     * Offset of the next page; starts at 10 because the first load asks for offset 0 with a limit
     * of 10.
     */
    private int index = 10;
    /**
     * URL of the pending request, written just before each worker thread starts and read inside
     * it.
     */
    String link = null;
    /**
     * Set once the user presses the retry button; only then are the disconnection toasts shown.
     */
    private boolean btnClicked = false;
    View view;
    private int tab;
    /**
     * True while a page request is in flight, so that repeated scroll callbacks do not start
     * overlapping requests.
     */
    private boolean pagination = false;
    /**
     * Holds one fetched page only until the UI thread has copied it into the adapter.
     */
    List<CardWithVersoes> list= null;
    private String search;


    /**
     * When the system recreates the fragment it uses this empty constructor, so tab, search and
     * index come back only through the Bundle read in onCreateView.
     */
    public TabInicio() {
    }
    @SuppressLint("ValidFragment")
    public TabInicio(int tab) {
        this.tab = tab;
    }

    @SuppressLint("ValidFragment")
    public TabInicio(int tab,String search) {
        this.tab = tab;
        this.search = search;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.itens_principais, group, false);
        conexao_ruim = getResources().getString(R.string.conexao_ruim);

        // Keys carry the tab number so each tab's offset and search stay separate; the item list
        // itself is taken from the activity's saved map, not from the Bundle.
        if (savedInstanceState!=null){
            tab =  savedInstanceState.getInt("tab");
            search =  savedInstanceState.getString("search"+tab);
            index =  savedInstanceState.getInt("index"+tab);
            todasAsItem = (List<CardWithVersoes>) ((Main) getActivity()).getSaveFragment().lists.get(tab + 100);

        }
        instance();
        // A restored, non-empty list is shown straight away with no request; an empty or missing
        // one triggers a fresh load.
        if (savedInstanceState!=null && todasAsItem!=null && todasAsItem.size()>0){
            // tab 5 keeps the HISTORICO layout its first load gave it
            adapterTop = new AdapterTop(getActivity(), this, todasAsItem, tab == 5 ? Constants.HISTORICO : tab);
            recyclerView.setAdapter(adapterTop);
            setOK();
        }else {
            onItemSelected();
        }
        // Retrying reruns the whole first load and marks the press, so later failures raise a
        // toast.
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnClicked=true;
            onItemSelected();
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
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // One past the last fully visible position equals the item count only when the
                // final row is fully on screen; with 10 items the last index is 9, pos becomes 10
                // and the next page is requested.
                int pos = layoutManager.findLastCompletelyVisibleItemPosition() + 1;
                if (todasAsItem.size() == pos) {
                    paganation();
                }
            }
        });
        return view;
    }

    /**
     * Looks up every view, tints the progress spinner with the activity's primary colour and sets
     * up a vertical list; must run before any method that touches these fields.
     */
    private void instance(){
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        llNoData = view.findViewById(R.id.nsNoData);
        btnTryAgain = view.findViewById(R.id.btnTryAgain);
        btnTryAgain.setVisibility(View.VISIBLE);
        llTab = view.findViewById(R.id.llTab);
        frameLayout = view.findViewById(R.id.flProgressBar);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(((Main) getActivity()).colorPrimary, PorterDuff.Mode.MULTIPLY);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);// adapter changes do not alter the RecyclerView's own size
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);
        // Pulling to refresh reloads nothing: it shows a toast and stops the spinner at once.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AlertUtil.showAlert(Toast.makeText(getActivity(), getString(R.string.atualizado), Toast.LENGTH_LONG), getActivity());
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }
    /**
     * Appends the next 15 items for tabs 2 to 4, using index as the offset; tabs 1 and 5 return
     * before any request is made.
     */
    public void paganation() {
        if (Control.isOnline(getContext())) {
            if (!pagination) {
                pagination = true;
                    if (tab == 1) {
                        return;
                    } else if (tab == 2) {
                        link = "https://api.deezer.com/chart/0/artists?index=" + index + "&limit=15";
                    } else if (tab == 3) {
                        link = "https://api.deezer.com/chart/0/albums?index=" + index + "&limit=15";
                    } else if (tab == 4) {
                        link = "https://api.deezer.com/chart/0/playlists?index=" + index + "&limit=15";
                    } else if (tab == 5){
                        return ;
                    }
                AlertUtil.log("linkPag", link);
                // The swipe spinner doubles as the loading indicator for a page in progress.
                mSwipeRefreshLayout.setRefreshing(true);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream inputStream = JsonUtil.getInputStream(link);
                            // Parsing and the UI update are skipped once the activity is no longer
                            // running, so a late response does not reach a closed screen.
                            if (AlertUtil.isRunning(getActivity())) {
                                if (tab == 2) {
                                    list = JsonUtil.getChartArt(inputStream);

                                } else if (tab == 3) {
                                    list = JsonUtil.getChartAlb(inputStream, null);

                                } else if (tab == 4) {
                                    list = JsonUtil.getChartPlayList(inputStream, null);

                                }else if (tab == 5) {
                                    list=JsonUtil.getSugestaoLastFM(inputStream);
                                }
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mSwipeRefreshLayout.setRefreshing(false);
                                            // Each item goes through adapterTop.add, then the page
                                            // list is emptied and dropped, since the adapter
                                            // already has the items.
                                            for (int i = 0; i < list.size(); i++) {
                                                adapterTop.add(list.get(i));
                                            }
                                            list.clear();
                                            list = null;
                                        }catch (Exception e){e.printStackTrace();}
                                    }
                                });
                                // Advances the offset for the next page: from 10 to 25, then to
                                // 40, and so on.
                                index = index + 15;
                            }

                        } catch (Exception e) {
                            try {
                                if (AlertUtil.isRunning(getActivity())) {
                                    try {
                                        // Failures with cNet at 0, 1 and 2 start a fresh request;
                                        // on the fourth failure cNet is set to -1, and the
                                        // increment below brings it back to 0 for the next round.
                                        if (cNet < 3) {
                                            // the flag is cleared so that the retry runs
                                            pagination = false;
                                            paganation();
                                        } else {
                                            cNet = -1;
                                            if (btnClicked) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertUtil.showAlert(Toast.makeText(getActivity(), getResources().getString(R.string.desconectado), Toast.LENGTH_LONG), getActivity());
                                                    }
                                                });
                                            }
                                        }
                                        cNet++;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Cleared when the thread finishes, whether the page succeeded or failed,
                        // so the next scroll to the end can load again.
                        pagination = false;
                    }
                }).start();
            }
        }
    }
    /**
     * Checks connectivity before loading so an offline device shows the no-data panel with the
     * disconnected message instead of a spinner.
     */
    public void onItemSelected() {
        try {
               if (Control.isOnline(getContext())) {
                    getTabTopActivity(tab);
                } else {
                    showErroWifi(getString(R.string.desconectado));
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Posted to the UI thread because it is called from worker threads; hides the progress frame
     * and the no-data panel and shows the list.
     */
    public void setOK() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setVisibility(View.GONE);
                    llNoData.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the no-data panel with the given text in place of the list and the spinner; the
     * disconnected toast appears only after the retry button was pressed.
     */
    public void showErroWifi(String mensage) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        llNoData.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        frameLayout.setVisibility(View.GONE);
                        TextView textViewMensage = llNoData.findViewById(R.id.txtMensage);
                        textViewMensage.setText(mensage);
                        if (btnClicked) {
                            AlertUtil.showAlert(Toast.makeText(getActivity(), getResources().getString(R.string.desconectado), Toast.LENGTH_LONG), getActivity());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Loads the first page for the given tab: hides everything but the progress frame, builds the
     * URL, then fetches and parses on a new thread and sets a new adapter on the UI thread.
     */
    public void getTabTopActivity(final int tab) {
        llNoData .setVisibility(View.GONE);
        mSwipeRefreshLayout .setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        frameLayout.setVisibility(View.VISIBLE);
        if (Control.isOnline(getContext())) {
            if (tab == 1) {
                link = "https://api.deezer.com/genre?output=json";
            } else if (tab == 2) {
                link = "https://api.deezer.com/chart/0/artists?index=0&limit=10";
            } else if (tab == 3) {
                link = "https://api.deezer.com/chart/0/albums?index=0&limit=10";
            } else if (tab == 4) {
                link = "https://api.deezer.com/chart/0/playlists?index=0&limit=10";
            } else if (tab == 5) {
                // The search string is spliced between the ampersands as is, so it must already be
                // in the form of query parameters.
                link = "https://ws.audioscrobbler.com/2.0/?method=track.getsimilar&"+search+"&api_key=" + Control.getKeyLastFM() + "&format=json&limit=10";
                // log without the API key
                AlertUtil.log("link",link.substring(0, link.indexOf("&api_key=")));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream inputStream = JsonUtil.getInputStream(link);
                        if (AlertUtil.isRunning(getActivity())) {
                              if (tab == 1) {
                                todasAsItem = (JsonUtil.getGenre(inputStream));

                            } else if (tab == 2) {
                                todasAsItem = (JsonUtil.getChartArt(inputStream));

                            } else if (tab == 3) {
                                todasAsItem = (JsonUtil.getChartAlb(inputStream, null));

                            } else if (tab == 4) {
                                todasAsItem = (JsonUtil.getChartPlayList(inputStream, null));
                            }else if (tab == 5) {
                                todasAsItem = JsonUtil.getSugestaoLastFM(inputStream);
                            }
                            AlertUtil.log("todasAsItem",""+todasAsItem.size());
                            // An empty result leaves the old adapter in place and only sets erro;
                            // setOK still runs and shows the list area.
                            if (todasAsItem.size() == 0) {
                                erro = true;
                            } else {
                                // Tab 5 uses the HISTORICO layout type in the adapter; every other
                                // tab passes its own number.
                                int tipo = tab;
                                if(tab==5){
                                    tipo = Constants.HISTORICO;
                                }
                                adapterTop = new AdapterTop(getActivity(), TabInicio.this, todasAsItem, tipo);
                            }
                            // When the result is empty, the adapter set on the UI thread is
                            // whatever adapterTop already held, which is null on a first load.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.setAdapter(adapterTop);
                                }
                            });
                            setOK();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (AlertUtil.isRunning(getActivity())) {
                            try {
                                // Each failure reruns the whole load while cNet is below 5; after
                                // that cNet is reset and the poor-connection message is shown in
                                // the no-data panel.
                                if (cNet < 5) {
                                    getTabTopActivity(tab);
                                } else {
                                    cNet = 0;
                                    showErroWifi(conexao_ruim);
                                }
                                cNet++;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }).start();

        }
    }
    @Override
    public void onDestroy() {
        // Frees drawables under the tab layout while the fragment is destroyed.
        Control.unbindDrawables(llTab);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
          // The adapter is detached and drawables unbound before the view reference is dropped, so
          // the old view tree is not held by the list.
          recyclerView.setAdapter(null);
          Control.unbindDrawables(view);
          view = null;
          super.onDestroyView();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores only small values in the Bundle; the item list goes to the activity's map under
        // tab + 100, replacing any earlier entry, and is read back in onCreateView.
        outState.putInt("tab",tab);
        outState.putInt("index"+tab,index);
        outState.putString("search"+tab,search);
        ((Main) getActivity()).getSaveFragment().lists.remove(tab+100);
        ((Main) getActivity()).getSaveFragment().lists.put(tab+100,todasAsItem);
    }
}
