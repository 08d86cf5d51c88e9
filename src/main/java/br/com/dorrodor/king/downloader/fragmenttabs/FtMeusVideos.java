/*
 * Lists the device's videos in a fast-scroll list. Storage is scanned on a worker thread, and the
 * result is cached under the key tipo in the shared store of the host Main. A view rebuilt with
 * saved state takes the list from the store instead of scanning. Otherwise it requests
 * read-storage permission and scans only when Control.permitions returns true. View changes made
 * from the worker go through runOnUiThread in setAdapter and nadaEncotrado. onSaveInstanceState
 * writes the current list to the store, and onDestroyView removes it unless the state was saved.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterVideos;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class FtMeusVideos extends Fragment {

    private FrameLayout frameLayout;
    private Activity activity;
    private NestedScrollView llNoData;
    private AppCompatButton btnTryAgain;
    private FastScrollRecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Written by the worker thread and read when the state is saved.
     */
    private List<CardWithVersoes> meusVideos;
    /**
     * Key of this fragment's list in Main's shared store, used as given.
     */
    private int tipo = 19971;
    private View view;

    public FtMeusVideos() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle bundle) {

        view = inflater.inflate(R.layout.itens_principais, container, false);

        activity = getActivity();

        instance(view);

        // On recreation the list is taken from the store instead of being scanned again; an empty
        // list shows the empty view, and a store without the list scans again.
        if (bundle != null && ((Main) activity).getSaveFragment().lists.get(tipo) != null) {

            // Unchecked cast: the store holds untyped lists, and this class writes only the videos
            // list under this key.
            meusVideos = (List<CardWithVersoes>) ((Main) activity).getSaveFragment().lists.get(tipo);

            if (meusVideos != null && meusVideos.size() > 0) {
                setAdapter(new AdapterVideos(this, meusVideos));
            } else {
                nadaEncotrado();
            }
            // No scan runs on this path, so the progress overlay is hidden at once.
            frameLayout.setVisibility(View.GONE);

        } else {
            // When Control.permitions returns false no scan starts; a toast shows the same
            // permission message instead.
            if (Control.permitions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, (getString(R.string.storage_mensage_permition_player)), Constants.PERMITION_CODE)) {
                loadData();
            } else {
                AlertUtil.showAlert(Toast.makeText(activity, (getString(R.string.storage_mensage_permition_player)), Toast.LENGTH_LONG), activity);
            }
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the host from attach time; onCreateView sets it again from getActivity().
        if (context instanceof Activity)
            if (context != null) {
                activity = (Activity) context;
            }
    }

    public void loadData() {

        // The scan runs off the main thread; every view change inside it is posted back through
        // runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    meusVideos = SDCardUtil.getVideos(activity);
                    AlertUtil.log("cardListAnt", meusVideos.size() + "");

                    // Cached only when it has items, so an empty scan leaves the store as it was
                    // and shows the empty view.
                    if (meusVideos.size() > 0) {

                        ((Main) activity).getSaveFragment().lists.put(tipo, meusVideos);
                        AdapterVideos adapter = new AdapterVideos(FtMeusVideos.this, meusVideos);
                        // setAdapter posts the assignment to the UI thread, since this code runs
                        // on the worker.
                        setAdapter(adapter);

                    } else {
                        nadaEncotrado();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // a failed scan shows the empty view
                    nadaEncotrado();
                } finally {
                    // Hides the progress overlay whether or not videos were found, and after a
                    // failed scan.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frameLayout.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Posts the assignment to the UI thread, so the worker thread can call it directly.
     */
    public void setAdapter(final RecyclerView.Adapter adapter) {


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                recyclerView.setAdapter(adapter);

            }
        });


    }

    /**
     * Puts the current list into the store so a rebuilt view can reuse it; if no scan has finished
     * the list is null, and onCreateView then treats the entry as missing and scans again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        ((Main) activity).getSaveFragment().lists.put(tipo, meusVideos);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached and drawables unbound before the view reference is dropped.
        recyclerView.setAdapter(null);
        Control.unbindDrawables(view);
        // a saved state keeps its list for the view built again
        if (!isStateSaved())
            ((Main) activity).getSaveFragment().lists.remove(tipo);
        view = null;
    }

    private void instance(View view) {
        btnTryAgain = (AppCompatButton) view.findViewById(R.id.btnTryAgain);

        // This fragment never shows the try-again button again.
        btnTryAgain.setVisibility(View.GONE);

        llNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        frameLayout = (FrameLayout) view.findViewById(R.id.flProgressBar);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Tints the spinner with the host's colorPrimary, so the host must be a Main.
        progressBar.getIndeterminateDrawable().setColorFilter(((Main) getActivity()).colorPrimary, PorterDuff.Mode.MULTIPLY);

        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorSecond, R.color.orange);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh only shows a toast and stops the indicator; it does not scan
                // again.
                AlertUtil.showAlert(Toast.makeText(getActivity(), getString(R.string.atualizado) + "", Toast.LENGTH_LONG), getActivity());
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });


    }

    /**
     * Switches to the empty view on the UI thread and can be called from the worker; an exception
     * from these view calls is printed, and the views stay as they were.
     */
    public void nadaEncotrado() {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mSwipeRefreshLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    llNoData.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

}
