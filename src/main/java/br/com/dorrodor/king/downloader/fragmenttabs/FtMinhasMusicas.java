/*
 * Lists songs, albums or artists found on the device, chosen by the "tipo" argument. "artista"
 * narrows songs and albums to one artist, and "donload" is passed through to the SDCardUtil
 * queries. The scan runs on a worker thread: a non-empty result is cached under tipo in the shared
 * store of the host Main before its adapter is posted to the UI thread, and an empty result shows
 * the empty view. When the view is rebuilt with saved state and the store still holds a list for
 * tipo, that list is reused without scanning. Unlike FtMeusVideos, this fragment neither saves nor
 * removes its store entry in its own lifecycle methods.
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
import br.com.dorrodor.king.downloader.models.Album;
import br.com.dorrodor.king.downloader.models.Artista;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterAlbuns;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterArtistas;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterMusicas;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class FtMinhasMusicas extends Fragment {

    /**
     * Chooses the list (Constants.MUSDCARD or 214 for songs, Constants.ALB for albums,
     * Constants.ART for artists) and is also the store key.
     */
    private int tipo;
    /**
     * Passed unchanged to getMusics, getAlbuns and getArtistas; the per-artist queries do not take
     * it.
     */
    private boolean donload;
    /**
     * When set, songs and albums come from this artist only; the artists list ignores it.
     */
    private Artista artista;
    private FrameLayout frameLayout;
    private NestedScrollView llNoData;
    private AppCompatButton btnTryAgain;
    private FastScrollRecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Exactly one of the three lists is filled, matching tipo; the other two stay null.
     */
    private List<CardWithVersoes> cardList;
    private List<Album> albunsFull;
    private List<Artista> artistasFull;
    private View view;
    /**
     * Set in onAttach and again in onCreateView; the worker thread uses it to post view changes
     * and to reach the store.
     */
    private Activity activity;

    public FtMinhasMusicas() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle bundle) {

        view = inflater.inflate(R.layout.itens_principais, container, false);

        activity = getActivity();

        // The arguments must be set before the fragment is shown; a missing key reads as 0, null
        // or false.
        tipo = getArguments().getInt("tipo");
        artista = getArguments().getParcelable("artista");
        donload = getArguments().getBoolean("donload");

        instance(view);

        // A store without the list (recreated during the scan or after the process died) scans
        // again.
        if (bundle != null && ((Main) activity).getSaveFragment().lists.get(tipo) != null) {
            // The same tipo checks as in loadData pick the cast and adapter; a tipo that matches
            // none sets no adapter and no empty view, and only the overlay is hidden.
            if (tipo == Constants.MUSDCARD || tipo == 214) {
                // Unchecked cast that relies on the store holding a CardWithVersoes list under
                // this key, as loadData puts there.
                cardList = (List<CardWithVersoes>) ((Main) activity).getSaveFragment().lists.get(tipo);
                if (cardList != null && cardList.size() > 0) {
                    setAdapter(new AdapterMusicas(this, cardList));
                } else {
                    nadaEncotrado();
                }
            } else if (tipo == Constants.ALB) {
                // Album and artist lists are cast the same way, each relying on the matching
                // branch of loadData having stored that type.
                albunsFull = (List<Album>) ((Main) activity).getSaveFragment().lists.get(tipo);
                if (albunsFull != null && albunsFull.size() > 0) {
                    setAdapter(new AdapterAlbuns(activity, this, albunsFull));
                } else {
                    nadaEncotrado();
                }
            } else if (tipo == Constants.ART) {
                artistasFull = (List<Artista>) ((Main) activity).getSaveFragment().lists.get(tipo);
                if (artistasFull != null && artistasFull.size() > 0) {
                    setAdapter(new AdapterArtistas(activity, this, artistasFull));
                } else {
                    nadaEncotrado();
                }
            }
            // No scan runs on this path, so the overlay is hidden straight away.
            frameLayout.setVisibility(View.GONE);
        } else {
            // When Control.permitions returns false nothing is scanned, and a toast repeats the
            // permission message.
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
        // Keeps the host from attach time so it is available before onCreateView runs.
        if (context instanceof Activity)
            if (context != null) {
                activity = (Activity) context;
            }
    }

    public void loadData() {

        // The scan runs off the main thread; setAdapter and nadaEncotrado post their view changes
        // back to it.
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    if (tipo == Constants.MUSDCARD || tipo == 214) {

                        // Without an artist, all songs are queried with donload; with one, only
                        // that artist's songs are queried and donload is not used.
                        if (artista == null) {
                            cardList = SDCardUtil.getMusics(donload, activity);
                        } else {
                            cardList = SDCardUtil.getMusicsFromArtista(activity, artista);
                        }

                        // Only a non-empty result is stored; an empty one leaves any earlier entry
                        // for tipo in place and shows the empty view.
                        if (cardList.size() > 0) {

                            AlertUtil.log("cardListAnt", cardList.size() + "");
                            ((Main) activity).getSaveFragment().lists.put(tipo, cardList);
                            AdapterMusicas adapter = new AdapterMusicas(FtMinhasMusicas.this, cardList);
                            setAdapter(adapter);

                        } else {
                            nadaEncotrado();
                        }

                    } else if (tipo == Constants.ALB) {

                        // Albums follow the same rule: all albums with donload, or only the given
                        // artist's albums.
                        if (artista == null) {
                            albunsFull = SDCardUtil.getAlbuns(donload, activity);
                        } else {
                            albunsFull = SDCardUtil.getAlbunsFromArtista(activity, artista);
                        }

                        if (albunsFull.size() > 0) {
                            ((Main) activity).getSaveFragment().lists.put(tipo, albunsFull);
                            AdapterAlbuns adapter = new AdapterAlbuns(activity, FtMinhasMusicas.this, albunsFull);
                            setAdapter(adapter);

                        } else {
                            nadaEncotrado();
                        }

                    } else if (tipo == Constants.ART) {

                        // Artists are always queried with donload; artista plays no part here.
                        artistasFull = SDCardUtil.getArtistas(donload, activity);
                  
                        if (artistasFull.size() > 0) {
                            ((Main) activity).getSaveFragment().lists.put(tipo, artistasFull);
                            AdapterArtistas adapter = new AdapterArtistas(activity, FtMinhasMusicas.this, artistasFull);
                            setAdapter(adapter);

                        } else {
                            nadaEncotrado();
                        }

                    }

                    // Posted after whichever branch ran, including one where tipo matched nothing;
                    // an exception above skips it and goes to the catch.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            frameLayout.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the assignment to the UI thread so the worker can call it directly.
     */
    public void setAdapter(final RecyclerView.Adapter adapter) {


        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                recyclerView.setAdapter(adapter);

            }
        });


    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter and unbinds drawables; the cached list stays in Main's store for a
        // later rebuild.
        recyclerView.setAdapter(null);
        Control.unbindDrawables(view);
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
                // Pull-to-refresh only shows a toast and stops the indicator; the list is not
                // scanned again.
                AlertUtil.showAlert(Toast.makeText(getActivity(), getString(R.string.atualizado) + "", Toast.LENGTH_LONG), getActivity());
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });


    }

    /**
     * Hides the list and shows the empty view on the UI thread; any exception from these view
     * calls is printed, and the views stay as they were.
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
