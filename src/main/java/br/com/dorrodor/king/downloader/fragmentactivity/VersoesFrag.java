/*
 * Lists the CardWithVersoes passed in "musicList" in a fast-scroll RecyclerView through an
 * AdapterTop in VERSOES mode, under a toolbar with a back arrow. onCreateView takes the host from
 * getActivity(), reads the arguments, calls instanceViews to bind and style views, then attaches
 * the adapter and a vertical layout manager. The host has to be a Main, because its colorPrimary
 * tints the spinner and its onBackPressed handles the arrow.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterTop;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class VersoesFrag extends Fragment{

    private Activity activity;
    View view;

    private List<CardWithVersoes> cardList;

    private Toolbar toolbar;
    private FastScrollRecyclerView recyclerView;
    private AdapterTop adapterTop;
    private NestedScrollView llNoData;
    private List<CardWithVersoes> cardListVersoes;
    private FrameLayout frameLayout;
    /**
     * Read from the "position" argument; getInt yields 0 when the key is absent.
     */
    private int newLinkPosition = 0;


    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_versoes, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Replaces the context stored by onAttach with the current host.
        activity = getActivity();

        cardList = getArguments().getParcelableArrayList("musicList");
        newLinkPosition = getArguments().getInt("position");

        instanceViews(view);
        // The fragment itself is passed in so the adapter can refer back to it.
        adapterTop = new AdapterTop(activity, this, cardList, Constants.VERSOES);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapterTop);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            if(context!=null){
                activity=(FragmentActivity)context;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view field is still set here since nothing clears it, so the content subtree is
        // unbound before a garbage collection is requested.
        Control.unbindDrawables(view.findViewById(R.id.content));
        System.gc();
    }

    /**
     * Inicia as views
     * @param view
     */

    public void instanceViews(View view)
    {
        llNoData = (NestedScrollView)view.findViewById(R.id.nsNoData);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        recyclerView = (FastScrollRecyclerView)view.findViewById(R.id.recyclerView);
        // Item changes do not resize the RecyclerView itself, so it can skip re-measuring.
        recyclerView.setHasFixedSize(true);

        frameLayout = (FrameLayout) view.findViewById(R.id.flProgressBar);
        // Hidden at once because the list arrives complete in the arguments.
        frameLayout.setVisibility(View.GONE);

        ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        // MULTIPLY tints the indeterminate spinner with Main's primary colour.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ((Main) activity).colorPrimary,
                PorterDuff.Mode.MULTIPLY
        );

        ((Main) activity).setSupportActionBar(toolbar);
        ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The icon and listener replace the default up handling so the arrow goes through
        // Main.onBackPressed.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main) activity).onBackPressed();
            }
        });
    }
}
