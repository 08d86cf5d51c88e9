/*
 * Shows one genre in two tabs, Artistas and Rádios, each a GeneroTab page fed with the genre id
 * taken from the "genero" argument's lancado field. The tab bar and the pager follow each other
 * through a listener on each side. The toolbar takes its title from the genre's subtitle, and its
 * back arrow goes through Main.onBackPressed. The adapter is dropped when the view is destroyed.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.fragmenttabs.GeneroTab;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;

/**
 * A Deezer genre: its artists and its radios, in two tabs.
 */
public class GeneroFrag extends Fragment {
    private FragmentActivity activity;
    private View view;
    private ViewPager vpMainMenu;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.artista_layout, container, false);
        // An empty click listener makes the root absorb touches, so they do not reach the screen
        // below, which itemClicado keeps alive under this one.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The arguments must carry "genero"; without it getSubTitulo below fails.
        CardWithVersoes genero = getArguments().getParcelable("genero");

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.tbMainMenu);
        toolbar.setTitle(genero.getSubTitulo());
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main) activity).onBackPressed();
            }
        });

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tlMainMenu);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.artistas)));
        tabLayout.addTab(tabLayout.newTab().setText("Rádios"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // The pages load their own data, so this screen's progress bar is hidden right away.
        view.findViewById(R.id.flProgressBar).setVisibility(View.GONE);
        vpMainMenu = (ViewPager) view.findViewById(R.id.pager);
        // The child manager is used because the pages are nested inside this fragment.
        vpMainMenu.setAdapter(new MenuGenero(getChildFragmentManager(), genero.lancado));
        vpMainMenu.setVisibility(View.VISIBLE);
        // Swiping the pager selects the matching tab, and the next line makes a tab tap move the
        // pager.
        vpMainMenu.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(vpMainMenu));
        return view;
    }

    /** GeneroTab pages: the genre's artists, then its radios. */
    private static class MenuGenero extends FragmentPagerAdapter {
        private final String idGenero;

        MenuGenero(FragmentManager fm, String idGenero) {
            super(fm);
            this.idGenero = idGenero;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putString("idGenero", idGenero);
            // Page 0 asks for artists (ART) and page 1 for radios (PLAYLISTS); getCount keeps it
            // to these two.
            args.putInt("tipo", position == 0 ? Constants.ART : Constants.PLAYLISTS);
            GeneroTab fragment = new GeneroTab();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }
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
        super.onDestroyView();
        // Detaching the adapter lets the pager release its pages along with this view.
        vpMainMenu.setAdapter(null);
        Control.unbindDrawables(view);
        view = null;
    }
}
