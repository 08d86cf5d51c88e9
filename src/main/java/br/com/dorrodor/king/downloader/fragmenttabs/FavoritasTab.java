/*
 * Shows one category of the user's favorites in a fast-scroll list. The category comes from the
 * "position" argument: 0 is songs from the favorites playlist, 1 is playlists, 2 is genres, 3 is
 * artists and 4 is albums. onCreateView must call instance() first, because that binds the views;
 * it then loads the items through the DAO and hands them to setListRecyclerView. That method
 * builds the adapter, shows or hides the empty-state view and removes the progress overlay.
 */
package br.com.dorrodor.king.downloader.fragmenttabs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterFavoritos;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FavoritasTab extends Fragment {

    View view;
    public List<CardWithVersoes> itens;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FastScrollRecyclerView recyclerView;
    private AdapterFavoritos adapterFav;
    private Activity activity;
    private int position;
    private FrameLayout frameLayout;
    private NestedScrollView llNoData;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.artista, container, false);
        // The empty listener makes the root view clickable, so taps on its blank areas are
        // consumed by this view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        activity = getActivity();
        // The arguments bundle must be present; a bundle without "position" yields 0, which
        // selects the favorite songs.
        position = getArguments().getInt("position");
        instance();

        // Any failure (missing playlist, absent preference, database error) is logged and shows
        // the empty list; the DAO is closed either way.
        DAO dao = new DAO(activity);
        try {
            if (position == 0) {
                // Looks up the playlist by its localized favorites name and uses the first match;
                // an empty result throws and falls into the catch below.
                CardWithVersoes favo = dao.getPlaylists("where nome_playlist = ?", new String[]{getString(R.string.favorites)}, true).get(0);
                itens = Control.getCardVersoes(favo.getVersoes());

                setListRecyclerView(itens, Constants.MUS);

            } else if (position == 1) {
                itens = dao.getPlaylistFavorito("", null);
                setListRecyclerView(itens, Constants.PLAYLISTS);
            } else if (position == 2) {
                String generosFav = activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE).getString("tags_fav", null);
                // A stored value such as "rock,pop" becomes two genre cards titled "rock" and
                // "pop"; only the title is filled in.
                String[] generos = generosFav.split(",");
                itens = new ArrayList<>();
                for (int i = 0; i < generos.length; i++) {
                    CardWithVersoes genero = new CardWithVersoes();
                    genero.setTitulo(generos[i]);
                    itens.add(genero);
                }

                setListRecyclerView(itens, Constants.GENERO);
            } else if (position == 3) {
                itens = dao.getArtistaFavorito("", null);
                setListRecyclerView(itens, Constants.ART);
            } else if (position == 4) {
                itens = dao.getAlbumFavorito("", null);
                setListRecyclerView(itens, Constants.ALBNET);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback uses the song option with an empty list, so the user sees the no-data
            // view instead of an endless progress overlay.
            setListRecyclerView(new ArrayList<CardWithVersoes>(), Constants.MUS);
        } finally {
            dao.close();
        }

        return view;
    }

    /**
     * The option constant tells AdapterFavoritos which kind of row to render. Each call builds a
     * fresh adapter and layout manager, so the caller can replace the whole list.
     */
    public void setListRecyclerView(List<CardWithVersoes> itens, int option) {
        if (itens.size() == 0) {
            llNoData.setVisibility(View.VISIBLE);
        } else {
            llNoData.setVisibility(View.GONE);
        }
        adapterFav = new AdapterFavoritos(getActivity(), this, itens, option);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapterFav);

        // Hides the loading overlay only after the adapter is attached, whether the list is empty
        // or not.
        frameLayout.setVisibility(View.GONE);
    }

    private void instance() {
        llNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        frameLayout = (FrameLayout) view.findViewById(R.id.flProgressBar);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.recyclerView);
        // Lets the RecyclerView skip re-measuring itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(
                R.color.colorPrimary,
                R.color.colorSecond,
                R.color.orange);
        // Pull-to-refresh does not reload data; it only shows the updated toast and stops the
        // spinner at once.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AlertUtil.showAlert(Toast.makeText(getActivity(), getString(R.string.atualizado), Toast.LENGTH_LONG), getActivity());
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity && context != null) {
            // Caches the host so it is available before onCreateView runs.
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter before the view is released lets the adapter drop its rows; the
        // view and activity are then nulled so the fragment holds neither after its view is gone.
        recyclerView.setAdapter(null);
        Control.unbindDrawables(view);
        view = null;
        activity = null;
        super.onDestroyView();
    }

}
