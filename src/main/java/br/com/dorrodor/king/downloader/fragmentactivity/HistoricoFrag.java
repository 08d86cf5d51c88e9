/*
 * Lists the songs from the DAO history, ordered by the data column from newest to oldest, using
 * AdapterTopItem in HISTORICO mode. The list is read when the view is created and again on each
 * swipe to refresh; an empty result shows the no-data view. The screen installs its toolbar as
 * Main's action bar with a new drawer toggle, and hands its ad bar to Main. The ad view is
 * detached from that bar when the view is destroyed.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterTopItem;

/**
 * Drawer screen with the songs the player recorded, newest first.
 */
public class HistoricoFrag extends Fragment {
    private FragmentActivity activity;
    private View view;
    private LinearLayout llAdmob;
    private FastScrollRecyclerView recyclerView;
    private NestedScrollView llNoData;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_historico, container, false);
        // Absorbs touches so they do not reach the screen underneath.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        instance(view);
        loadHistorico();
        // Ads are added after the list, into the bar that instance found.
        Control.addAdmob(activity, llAdmob);
        return view;
    }

    private void instance(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.historico));
        ((Main) activity).setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ((Main) activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(((Main) activity).toggle);
        ((Main) activity).toggle.syncState();
        llAdmob = (LinearLayout) view.findViewById(R.id.llAdmob);
        ((Main) activity).llAdmobFrag = llAdmob;
        llNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        view.findViewById(R.id.flProgressBar).setVisibility(View.GONE);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is synchronous, so the spinner can be turned off right after it.
                loadHistorico();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    private void loadHistorico() {
        DAO dao = new DAO(activity);
        // Newest first, by the data column.
        List<CardWithVersoes> historico = dao.getHistorico("order by data desc");
        dao.close();
        // An empty history shows the no-data view, and the list still gets an empty adapter.
        llNoData.setVisibility(historico.size() == 0 ? View.VISIBLE : View.GONE);
        recyclerView.setAdapter(new AdapterTopItem(activity, this, historico, Constants.HISTORICO));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Main's adView is detached before the bar is cleared.
            llAdmob.removeView(((Main) activity).adView);
            llAdmob.removeAllViews();
        } catch (Exception e) {
        }
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
