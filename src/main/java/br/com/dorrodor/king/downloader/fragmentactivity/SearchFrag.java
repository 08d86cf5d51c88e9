/*
 * Shows a search screen in one of two modes, chosen by the searchLetra argument. In the normal
 * mode, each submitted text gets a new four-tab pager adapter, and its pages are built on demand
 * as the user swipes: song, album and artist result lists, then a playlist search. In lyrics mode
 * the tabs are hidden. The query is prefilled from the queue song at the position argument and
 * searched at once on a background thread, and the matches go to a SearchLetraFrg placed in
 * flLetras. onDestroyView sets the view field to null, and the background result checks that field
 * before it touches the layout.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

/**
 * Search: a submitted text shows songs, albums, artists and playlists in tabs. In lyrics mode it
 * lists the lyrics that match a song of the queue, to choose one.
 */
public class SearchFrag extends Fragment {
    public SearchView searchView;
    private FragmentActivity activity;
    private View view;
    private ViewPager vpPesquisa;
    private TabLayout tabLayout;
    private boolean searchLetra;
    /**
     * In lyrics mode, this is the index of the song in StaticValues' musics queue. It is also
     * passed to SearchLetraFrg as positionLetra.
     */
    private int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.pesquisa, container, false);
        // A clickable root consumes taps, so they do not fall through to whatever lies under this
        // layout.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // getArguments() must be non-null: the fragment is always expected to be created with a
        // Bundle holding searchLetra and position.
        searchLetra = getArguments().getBoolean("searchLetra");
        position = getArguments().getInt("position");

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) activity).onBackPressed();
            }
        });
        vpPesquisa = (ViewPager) view.findViewById(R.id.vpPesquisa);
        tabLayout = (TabLayout) view.findViewById(R.id.tlPesquisa);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning true stops SearchView from running its own default search action for
                // the submitted text.
                pesquisar(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves typing to SearchView's default handling, so only a submit
                // starts a search.
                return false;
            }
        });

        if (searchLetra) {
            tabLayout.setVisibility(View.GONE);
            vpPesquisa.setVisibility(View.GONE);
            CardWithVersoes card = StaticValues.getInstance().musics.get(position);
            // For example, titulo "Song" and subTitulo "Artist" become the query "Song Artist". It
            // is searched right away, without waiting for a submit.
            searchView.setQuery(card.getTitulo() + " " + card.getSubTitulo(), false);
            pesquisar(searchView.getQuery().toString());
        } else {
            tabLayout.setupWithViewPager(vpPesquisa);
        }
        return view;
    }

    public void pesquisar(String search) {
        // Focus is cleared before the empty check, so even a blank submit hides the keyboard. A
        // text that is only spaces is then ignored.
        searchView.clearFocus();
        if (search.trim().isEmpty()) {
            return;
        }
        if (searchLetra) {
            buscarLetras(search);
        } else {
            // Each search replaces the adapter, so the tabs of the previous text are dropped and
            // the pages are rebuilt for the new one.
            vpPesquisa.setAdapter(new Resultados(getChildFragmentManager(), search));
        }
    }

    /** Lists the lyrics matching the text in SearchLetraFrg, to choose one for the queue's song. */
    private void buscarLetras(final String search) {
        // The progress overlay stays visible until the posted result hides it. If the fragment is
        // gone by then, it is never hidden.
        view.findViewById(R.id.flProgressBar).setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<CardWithVersoes> letras = null;
                try {
                    // The text is URL-encoded and at most 10 matches are asked for. Any failure
                    // leaves letras null, which is later shown as "nothing found".
                    letras = JsonUtil.getLetrasSearch(JsonUtil.getInputStream("https://api.vagalume.com.br/search.excerpt?q="
                            + Control.getLinkValid(search) + "&limit=10&apikey=" + Control.getKeyVagalume()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final List<CardWithVersoes> encontradas = letras;
                // The list goes back through the shared handler, so the views are touched outside
                // this worker thread.
                StaticValues.getInstance().getDurationHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been destroyed, or the fragment detached, while the
                        // request ran. Touching the views or the child FragmentManager then would
                        // fail, so the result is dropped.
                        if (view == null || !isAdded()) {
                            return;
                        }
                        view.findViewById(R.id.flProgressBar).setVisibility(View.GONE);
                        if (encontradas == null || encontradas.isEmpty()) {
                            AlertUtil.showAlert(Toast.makeText(activity, getString(R.string.nada_encontrado), Toast.LENGTH_LONG), activity);
                            return;
                        }
                        SearchLetraFrg searchLetraFrg = new SearchLetraFrg();
                        Bundle args = new Bundle();
                        // This relies on getLetrasSearch returning an ArrayList whose cards are
                        // Parcelable; otherwise the cast throws.
                        args.putParcelableArrayList("letras", (ArrayList<? extends Parcelable>) encontradas);
                        args.putInt("positionLetra", position);
                        searchLetraFrg.setArguments(args);
                        view.findViewById(R.id.flLetras).setVisibility(View.VISIBLE);
                        // commitAllowingStateLoss lets the transaction go through even when the
                        // result arrives after the activity has saved its state, instead of
                        // throwing.
                        getChildFragmentManager().beginTransaction().replace(R.id.flLetras, searchLetraFrg).commitAllowingStateLoss();
                    }
                });
            }
        }).start();
    }

    /** The result tabs of one text: songs, albums and artists from Last.fm, then Deezer playlists. */
    private class Resultados extends FragmentStatePagerAdapter {
        private final String search;

        Resultados(FragmentManager fm, String search) {
            super(fm);
            this.search = search;
        }

        @Override
        public Fragment getItem(int position) {
            // The page order must match getPageTitle: 0 songs, 1 albums, 2 artists, 3 playlists.
            if (position == 3) {
                PlaylistSearch playlistSearch = new PlaylistSearch();
                Bundle args = new Bundle();
                args.putString("search", search);
                playlistSearch.setArguments(args);
                return playlistSearch;
            }
            int tipo = position == 0 ? Constants.MUS : position == 1 ? Constants.ALB : Constants.ART;
            return FragControl.getResultadoPesquisa(tipo, null, search, position);
        }

        @Override
        public int getCount() {
            // This count has to agree with the four cases of getItem and getPageTitle.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.musics : position == 1 ? R.string.albums
                    : position == 2 ? R.string.artistas : R.string.playlist);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The field stays null when the context is not an Activity. The toolbar back button and
        // the lyrics alerts then have no activity to use.
        if (context instanceof Activity) {
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Dropping the adapter releases the result pages before the layout is unbound.
        vpPesquisa.setAdapter(null);
        // This clears drawable callbacks and removes child views. Setting view to null then makes
        // any pending lyrics result return early.
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
