/*
 * Shows playlist search results for the query passed in the "search" argument as a scrolling list,
 * fetched ten at a time from a remote search endpoint on worker threads. onCreateView either
 * reuses a saved list or calls onItemSelected, which checks connectivity and hands off to
 * getTabTopActivity for the first page. Scrolling to the last fully visible row calls paganation,
 * which fetches the next page at the offset in index and appends it to the adapter. Parsing runs
 * off the main thread, and results reach the views through runOnUiThread. The progress frame, the
 * no-data panel and the list with its refresh layout are switched between, and cNet counts failed
 * attempts for both fetch paths.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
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

public class PlaylistSearch extends Fragment {

    View view;
    private AdapterTop adapterTop;
    /**
     * Backs the adapter and is what onSaveInstanceState stores; its size is compared with the last
     * visible position to decide when to load more.
     */
    private List<CardWithVersoes> todosOsItems = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FastScrollRecyclerView recyclerView;
    NestedScrollView llNoData;
    private String search;
    private Button btnTryAgain;
    private FrameLayout frameLayout;
    private LinearLayout llTab;
    private String conexao_ruim;
    private String output;
    /**
     * Failure counter shared by the first load (retries while below 5) and paging (retries while
     * below 3).
     */
    int cNet = 0;

    boolean erro = false;
    /**
     * URL of the current request, written just before each worker thread starts and read inside
     * it.
     */
    String link = null;
    /**
     * Becomes true once the user taps retry, and from then on connection failures also raise a
     * toast.
     */
    private boolean btnClicked = false;
    /**
     * Guard so that only one page request runs at a time: set before the thread starts and cleared
     * when its run ends.
     */
    private boolean pagination = false;
    /**
     * Offset of the next page; it starts at 10 because the first load fetched offsets 0 to 9, and
     * it grows by 10 after each page, so the requests go 10, 20, 30.
     */
    private int index = 10;

    /**
     * Holds the page just parsed until the UI runnable appends it, after which it is cleared and
     * nulled.
     */
    List<CardWithVersoes> list = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.itens_principais, container, false);
        conexao_ruim = getResources().getString(R.string.conexao_ruim);

        // Must run after the inflate above, because it looks up every widget through view.
        instance();
        // The fragment must be created with an arguments bundle; a null one throws here.
        search = this.getArguments().getString("search");

        if(savedInstanceState != null){
            // Restores the list after recreation; a missing key gives null, which the check below
            // treats as empty.
            todosOsItems = savedInstanceState.getParcelableArrayList("todosOsItems");
        }

        // A missing or empty list starts a network load; otherwise the restored items are shown
        // again with no request.
        if(todosOsItems == null || todosOsItems.size() <= 0){
            onItemSelected();
        }else{
            adapterTop = new AdapterTop(getActivity(), this, todosOsItems, Constants.PLAYLISTS);
            recyclerView.setAdapter(adapterTop);
            setOK();
        }

        //region btnTryAgain

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks that the user asked for the retry, so later connection failures also show
                // a toast.
                btnClicked = true;
                onItemSelected();
            }
        });

        //endregion

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Requests more when the last row is fully visible: with 10 items and last visible
                // position 9, 9 + 1 == 10, so paganation runs. This fires on every scroll event at
                // the bottom, and the pagination flag keeps repeat calls from starting a second
                // request.
                if(todosOsItems.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1)
                    paganation();
            }
        });

        return view;
    }

    public void paganation(){
        // Does nothing while offline or while a page is already loading.
        if(Control.isOnline(getContext())&& !pagination){
            pagination = true;
            // Same query as the first load, with index as the offset and a page size of 10.
            link = "https://api.deezer.com/search/playlist?q=" + Control.getLinkValid(search) + "&index=" + index + "&limit=10";
            mSwipeRefreshLayout.setRefreshing(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        InputStream stream = JsonUtil.getInputStream(link);
                        // Result handling is skipped unless AlertUtil.isRunning reports the
                        // activity as running.
                        if(AlertUtil.isRunning(getActivity())){
                            list = JsonUtil.getChartPlayList(stream, null);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try{
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        for(int i = 0; i < list.size(); i++){
                                            adapterTop.add(list.get(i));
                                        }
                                        // The page is released once appended, so the next request
                                        // starts from a fresh list.
                                        list.clear();
                                        list = null;
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // Advanced on the worker thread right after posting, so the next page
                            // asks for the following ten.
                            index = index + 10;
                        }

                    }catch(Exception e){
                        try{
                            if(AlertUtil.isRunning(getActivity())){
                                try{
                                    // While cNet is below 3, the call is retried at once. Once it
                                    // reaches 3, cNet is set to -1, and the increment below brings
                                    // it to 0, so the next run of failures starts counting again.
                                    if(cNet < 3){
                                        // the flag is cleared so that the retry runs
                                        pagination = false;
                                        paganation();
                                    }else{
                                        cNet = -1;
                                        // The give-up toast shows only after the user has used the
                                        // retry button.
                                        if(btnClicked){
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertUtil.showAlert(Toast.makeText(getActivity(), getResources().getString(R.string.desconectado), Toast.LENGTH_LONG), getActivity());
                                                }
                                            });
                                        }
                                    }
                                    cNet++;
                                }catch(Exception e2){
                                    e2.printStackTrace();
                                }
                            }
                        }catch(Exception e3){
                            e3.printStackTrace();
                        }
                    }
                    // Runs after both success and failure, so a later scroll can load again.
                    pagination = false;
                }
            }).start();
        }
    }

    /**
     * Binds the widgets and configures the list and refresh layout; the host must be Main, since
     * its colorPrimary tints the progress bar.
     */
    private void instance(){
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        llNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        btnTryAgain = (Button) view.findViewById(R.id.btnTryAgain);
        btnTryAgain.setVisibility(View.VISIBLE);
        llTab = (LinearLayout) view.findViewById(R.id.llTab);
        frameLayout = (FrameLayout) view.findViewById(R.id.flProgressBar);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        progressBar.getIndeterminateDrawable().setColorFilter(((Main)getActivity()).colorPrimary, PorterDuff.Mode.MULTIPLY);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        llm.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(llm);

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);
        // Pull-to-refresh does not fetch anything: it shows a toast and stops the spinner straight
        // away.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AlertUtil.showAlert(Toast.makeText(getActivity(), getString(R.string.atualizado), Toast.LENGTH_LONG), getActivity());
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("search", search);
        outState.putParcelableArrayList("todosOsItems", (ArrayList<? extends Parcelable>) todosOsItems);
    }

    /**
     * Online starts the first-page load; offline shows the no-data panel with the disconnected
     * message.
     */
    public void onItemSelected(){
        try{
            if(Control.isOnline(getContext())){
                getTabTopActivity(Constants.PLAYLISTS);
            }else{
                showErroWifi(getString(R.string.desconectado));
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread because the worker thread in getTabTopActivity calls it.
     */
    public void setOK(){
        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    frameLayout.setVisibility(View.GONE);
                    llNoData.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the no-data panel with the given message and hides the list, refresh layout and
     * progress frame; it can be called from any thread.
     */
    public void showErroWifi(final String mensage){
        try{
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        llNoData.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        frameLayout.setVisibility(View.GONE);
                        ((TextView)llNoData.findViewById(R.id.txtMensage)).setText(mensage);
                        if(btnClicked){
                            AlertUtil.showAlert(Toast.makeText(getActivity(), getResources().getString(R.string.desconectado), Toast.LENGTH_LONG), getActivity());
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void getTabTopActivity(final int TAB){
        // Shows only the progress frame while the first page loads.
        llNoData.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        frameLayout.setVisibility(View.VISIBLE);

        if(Control.isOnline(getContext())){
            // First page: no offset parameter and a limit of 10, which is why index starts at 10.
            link = "https://api.deezer.com/search/playlist?q=" + Control.getLinkValid(search) + "&limit=10";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        InputStream stream = JsonUtil.getInputStream(link);
                        if(AlertUtil.isRunning(getActivity())){
                            todosOsItems = JsonUtil.getChartPlayList(stream, null);
                            // An empty result sets erro and builds no adapter; a non-empty one
                            // gets a new adapter over the fresh list.
                            if(todosOsItems.size() == 0){
                                erro = true;
                            }else{
                                adapterTop = new AdapterTop(getActivity(), PlaylistSearch.this, todosOsItems, Constants.PLAYLISTS);
                            }
                            // The adapter is attached on the UI thread, and setOK then reveals the
                            // list.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.setAdapter(adapterTop);
                                }
                            });
                            setOK();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        if(AlertUtil.isRunning(getActivity())){
                            try{
                                // Retries by calling itself, which starts a new thread, while cNet
                                // is below 5. At 5, cNet is reset to 0 and the poor-connection
                                // message is shown; the increment then leaves it at 1.
                                if(cNet < 5){
                                    getTabTopActivity(TAB);
                                }else{
                                    cNet = 0;
                                    showErroWifi(conexao_ruim);
                                }
                                cNet++;
                            }catch(Exception e2){
                                e2.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDestroy() {
        // Releases drawables under llTab before the fragment goes away.
        Control.unbindDrawables(llTab);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaches the adapter and unbinds drawables before dropping the root view reference.
        recyclerView.setAdapter(null);
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
