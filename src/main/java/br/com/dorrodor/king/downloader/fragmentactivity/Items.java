/*
 * Shows a scrollable list of cards handed in through the fragment arguments and loads more of them
 * when the user reaches the end. The "tipo" argument picks where the next page comes from: the
 * Deezer chart, the YouTube most-popular chart, or a local DAO query. Network pages are fetched on
 * background threads and handed to adicionar, which adds them to the adapter on the UI thread. The
 * swipe-refresh spinner also marks a network page as in flight. Every page offset is taken from
 * cardList.size().
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterTopItem;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Items extends Fragment {

    /**
     * Chooses the paging branch in onScrolled (Constants.TOP_DEEZER, TOP_YOUT or RECOMENDADO);
     * with any other value, scrolling never loads more.
     */
    int tipo;

    private Activity activity;
    private Toolbar toolbar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AdapterTopItem adapterTop;
    /**
     * The list given to the adapter; its size is the offset for every next-page request, so
     * offsets move only as this list grows.
     */
    private List<CardWithVersoes> cardList;
    private FrameLayout frameLayout;
    private NestedScrollView llNoData;
    private FastScrollRecyclerView recyclerView;

    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_historico, container, false);
        // An empty listener makes the root view clickable, so taps on empty areas are consumed
        // here instead of reaching views beneath this fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        activity = getActivity();
        // The arguments must carry "tipo" and a parcelable list under "musics"; if the list is
        // missing, size() on the next line throws.
        this.tipo = this.getArguments().getInt("tipo");
        this.cardList = this.getArguments().getParcelableArrayList("musics");
        AlertUtil.log("sizeList", "" + this.cardList.size());
        // Copies into a new ArrayList, so later additions and clears act on this fragment's own
        // list rather than on the list object returned by the Bundle.
        this.cardList = new ArrayList<>(this.cardList);
        instance(view);
        if (savedInstanceState == null) {
            setListRecyclerView(this.cardList, Constants.HISTORICO);
        } else {
            // On recreation the list comes from Main's saved-fragment store under
            // Constants.ITEMSFRAG, and the saved state must hold "tipo".
            this.cardList = (List<CardWithVersoes>) ((Main) activity).getSaveFragment().lists.get(Constants.ITEMSFRAG);
            this.tipo = savedInstanceState.getInt("tipo");
            setListRecyclerView(this.cardList, Constants.HISTORICO);
        }
        this.toolbar.setTitle(getString(R.string.ver_mais));
        this.mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);
        this.mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads nothing: it only shows a toast and stops the spinner at
                // once.
                AlertUtil.showAlert(Toast.makeText(Items.this.activity, Items.this.activity.getString(R.string.atualizado), Toast.LENGTH_LONG), Items.this.activity);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        return view;
    }

    /**
     * Builds a new adapter and a vertical layout manager for the given list and hides the progress
     * overlay. It then installs the scroll listener that drives paging. Both callers pass
     * Constants.HISTORICO as the adapter page.
     */
    public void setListRecyclerView(List<CardWithVersoes> cardList, int page) {
        this.adapterTop = new AdapterTopItem(getActivity(), this, cardList, page);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapterTop);
        frameLayout.setVisibility(View.GONE);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (Items.this.tipo == Constants.TOP_DEEZER) {
                    // Loads once the last item is fully visible. For example, with 20 items the
                    // last fully visible position is 19, and 19 + 1 == 20 fires the request.
                    if (cardList.size() == llm.findLastCompletelyVisibleItemPosition() + 1) {
                        paganationDeezer();
                    }
                } else if (Items.this.tipo == Constants.TOP_YOUT) {
                    if (cardList.size() == llm.findLastCompletelyVisibleItemPosition() + 1) {
                        paganationYout();
                    }
                } else if (Items.this.tipo == Constants.RECOMENDADO) {
                    if (cardList.size() == llm.findLastCompletelyVisibleItemPosition() + 1) {
                        // The local page is not loaded inside the scroll callback; it is posted to
                        // the shared handler and runs 100 ms later.
                        StaticValues.getInstance().getDurationHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                paganationRecomendado();

                            }
                        }, 100);
                    }
                }
            }
        });

    }

    /**
     * Looks up the views and hides the no-data panel. It wires the back arrow to
     * Main.onBackPressed and tints the spinner with Main's colorPrimary. The cast requires the
     * host activity to be a Main.
     */
    private void instance(View v) {
        this.mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        this.toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        this.llNoData = (NestedScrollView) v.findViewById(R.id.nsNoData);
        this.llNoData.setVisibility(View.GONE);
        this.recyclerView = (FastScrollRecyclerView) v.findViewById(R.id.recyclerView);
        this.recyclerView.setHasFixedSize(true);
        this.frameLayout = (FrameLayout) v.findViewById(R.id.flProgressBar);
        this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main) activity).onBackPressed();
            }
        });
        ((ProgressBar) v.findViewById(R.id.progressBar)).getIndeterminateDrawable().setColorFilter(((Main) activity).colorPrimary, PorterDuff.Mode.MULTIPLY);
    }


    /**
     * Reads the next local page synchronously, with no spinner or in-flight check, and appends
     * each row to the adapter.
     */
    private void paganationRecomendado() {
        DAO dao = new DAO(activity);
        // The offset is the current list size. With 30 items the query suffix is "limit 10 OFFSET
        // 30".
        List<CardWithVersoes> resutList = dao.getRecomendado("limit 10 OFFSET " + cardList.size());
        dao.close();
        AlertUtil.log("paganationRecomendado", "" + resutList.size());
        for (int i = 0; i < resutList.size(); i++) {
            this.adapterTop.add(resutList.get(i));
        }
        // The rows are already in the adapter, so only the returned list is emptied.
        resutList.clear();
    }

    /** A page goes into the list on the UI thread, never while the list is laid out. */
    private void adicionar(final List<CardWithVersoes> page) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < page.size(); i++) {
                    adapterTop.add(page.get(i));
                }
            }
        });
    }

    /**
     * Fetches the next 8 chart tracks on a background thread, indexing by the current list size,
     * and shows the refresh spinner meanwhile; nothing is asked while a page is on its way.
     */
    private void paganationDeezer() {
        if (this.mSwipeRefreshLayout.isRefreshing())
            return;
        this.mSwipeRefreshLayout.setRefreshing(true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    String url = "https://api.deezer.com/chart/0/tracks&limit=8&index=" + Items.this.cardList.size();
                    InputStream inputStream = JsonUtil.getInputStream(url);
                    try {
                        adicionar(JsonUtil.getRankingFromDeezer(inputStream));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Parse errors are caught above, so the spinner is cleared even when a page
                    // yields nothing.
                    Items.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * YouTube paging stops once the list reaches 25 items; below that each call asks for 6 more,
     * unless a page is on its way (the spinner shows).
     */
    private void paganationYout() {
        // The cap is checked before the request, so the list can pass 25. At 24 items one more
        // page of 6 brings it to 30, and paging then stops.
        if (this.cardList.size() < 25 && !this.mSwipeRefreshLayout.isRefreshing()) {
            this.mSwipeRefreshLayout.setRefreshing(true);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The region code and the page token are shared values on StaticValues.
                        // The token starts whatever chart page this request asks for.
                        String country = StaticValues.getInstance().country;

                        String json = StaticValues.getInstance().getHttp().getJson("https://www.googleapis.com/youtube/v3/videos?part=snippet&pageToken=" + StaticValues.getInstance().pageToken + "&chart=mostPopular&maxResults=6&regionCode=" + country + "&videoCategoryId=10&key=" + Control.getKeyYoutube());

                        try {
                            JSONObject root = new JSONObject(json);
                            // No nextPageToken: the chart ends with this page.
                            StaticValues.getInstance().pageToken = root.optString("nextPageToken", null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            adicionar(Control.getItemFromYoutubeSearch(json));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Items.this.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * The activity is kept from onAttach so that it is set before onCreateView runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ((context instanceof Activity) && context != null) {
            this.activity = ((FragmentActivity) context);
        }
    }

    /**
     * Empties the list and detaches the adapter before the drawables are unbound, so the
     * RecyclerView holds no rows into the released views.
     */
    @Override
    public void onDestroyView() {
        if (this.cardList != null) {
            this.cardList.clear();
        }
        this.recyclerView.setAdapter(null);
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlertUtil.log("onDestroyFrag", "onDestroy");
        if (this.cardList != null) {
            this.cardList.clear();
        }
    }

}
