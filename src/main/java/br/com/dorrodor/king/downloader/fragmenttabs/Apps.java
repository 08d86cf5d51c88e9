/*
 * Shows the ad list held by Main in a vertical fast-scroll RecyclerView through AdapterADBig. An
 * app bar with a back arrow appears only when the "mostrarTb" flag is set. The flag comes from the
 * arguments or, after recreation, from the state written in onSaveInstanceState. The host activity
 * must be a Main, since both the adapter's data and the back action come from it.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterADBig;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class Apps extends Fragment {
    Activity activity;
    private FastScrollRecyclerView recyclerView;
    boolean mostrarTb = false;
    FrameLayout flProgressBar;
    NestedScrollView llNoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.apps, container, false);
        // An empty listener makes the root clickable, so touches on it are consumed rather than
        // passed to views underneath.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        flProgressBar = (FrameLayout) view.findViewById(R.id.flProgressBar);
        llNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);


        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView);

        activity = getActivity();
        // The "mostrarTb" argument is required; a saved state takes priority, and
        // onSaveInstanceState writes the flag, so the toolbar stays after recreation.
        mostrarTb = getArguments().getBoolean("mostrarTb");
        if (savedInstanceState != null) {
            mostrarTb = savedInstanceState.getBoolean("mostrarTb");
        }
        if (mostrarTb){
            view.findViewById(R.id.appBar).setVisibility(View.VISIBLE);

                Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
                toolbar.setTitle("Apps");
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            // Going back is handed to Main, so the activity's own back handling decides what the
            // arrow does.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Main) activity).onBackPressed();
                }
            });
            }


        // Fixed size lets the RecyclerView skip measuring itself again when items change, since
        // its size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given Main's ads field as its data, together with this fragment and the
        // activity.
        recyclerView.setAdapter(new AdapterADBig(activity, this,  ((Main)activity).ads));


        return view;
    }

    /**
     * super is not called on purpose; only the toolbar flag is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("mostrarTb", mostrarTb);
    }

    @Override
    public void onDestroyView() {
        // The activity reference is dropped with the view, so the fragment does not keep it while
        // it has no layout.
        activity = null;
        super.onDestroyView();
    }
}
