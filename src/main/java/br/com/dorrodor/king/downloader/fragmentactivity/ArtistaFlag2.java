/*
 * Shows one artist as a toolbar over three tabs backed by a ViewPager with a MenuArtista adapter,
 * built from the "artista" and "inverter" arguments. When the artist id is -1, a background thread
 * first searches Last.fm, rewrites the artist's name and photos, marks the id -2 and swaps the
 * third tab to related artists before the pager is built. Otherwise the pager is built at once.
 * The toolbar heart adds or deletes the artist's row in the favourite-artist table, using the
 * where clause and values that verificarFavorito last computed. onAttach must have stored the host
 * activity before onCreateView, because instance and the thread both use it.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.database.DataBase;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;
import br.com.dorrodor.king.downloader.utils.menus.MenuArtista;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ArtistaFlag2 extends Fragment {
    private FragmentActivity activity;
    private LinearLayout llMain;
    private CardWithVersoes artista;
    private ViewPager vpMainMenu;
    private TabLayout tabLayout;
    View view;
    private MenuArtista myPagerAdapterMenu;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    boolean inventer;
    private int cNet = 0;
    private boolean favorito;
    String where;
    String values[];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.artista_layout, container, false);
        // An empty listener still makes the root clickable, so touches on blank areas stop here
        // instead of reaching views behind this fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Requires arguments with an "artista" parcelable; without them this line throws.
        artista = getArguments().getParcelable("artista");
        inventer = getArguments().getBoolean("inverter");
        instance(view);
        // When inverter is true, the subtitle holds the artist name; otherwise the title does.
        if (inventer) {
            toolbar.setTitle("" + artista.getSubTitulo());
        } else {
            toolbar.setTitle("" + artista.getTitulo());
        }

        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.top_musics)));
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.albums)));
        // An id of -2 marks an artist already resolved through Last.fm, which gets a
        // related-artists tab; any other id, including the unresolved -1, gets a playlist tab.
        if (artista.idArtista == -2) {
            tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.artitas_relacionados)));

        } else {
            tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.playlist)));
        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        AlertUtil.log("idArtista", "" + artista.idArtista);

        // -1 means the artist is not resolved yet and has to be looked up first
        if (artista.idArtista == -1) {
            getArtistaInfo();
        } else {
            setViewPager();
        }

        // Paired with the tab listener below, this keeps swipes and tab taps in step in both
        // directions.
        vpMainMenu.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                vpMainMenu.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        return view;
    }

    /**
     * Three pages match the three tabs added in onCreateView. If setup throws
     * IllegalStateException, it is printed and the progress bar may already be hidden without a
     * pager.
     */
    private void setViewPager() {
        try {
            view.findViewById(R.id.flProgressBar).setVisibility(View.GONE);
            myPagerAdapterMenu = new MenuArtista(getChildFragmentManager(), 3, artista);
            vpMainMenu.setAdapter(myPagerAdapterMenu);
            vpMainMenu.setVisibility(View.VISIBLE);
        } catch (IllegalStateException ill) {
            ill.printStackTrace();
        }
    }

    public void getArtistaInfo() {
        try {
            // Offline shows the disconnected message. A blank title starts no look-up, leaving the
            // progress bar showing and the pager empty.
            if (Control.isOnline(activity)) {

                if (artista.getTitulo().trim().length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String artist;
                            if (inventer) {
                                artist = "" + artista.getSubTitulo();
                            } else {
                                artist = "" + artista.getTitulo();
                            }

                            try {
                                // limit=1 asks for a single best match. The artist name goes in
                                // params so JsonUtil.get can attach it to the request.
                                String url = "http://ws.audioscrobbler.com/2.0/?method=artist.search&api_key=" + Control.getKeyLastFM() + "&format=json&limit=1";

                                Map<String, String> params = new HashMap<>();
                                params.put("artist", artist);

                                AlertUtil.log("artistSearch", "" + artist);
                                InputStream is = JsonUtil.get(url, params);
                                // The result is applied only while the host activity is still
                                // running. An empty result list makes get(0) throw, which leads to
                                // the retry below.
                                if (AlertUtil.isRunning(getActivity())) {
                                    CardWithVersoes cardSucces = JsonUtil.getArtistsSearchLastFM(is).get(0);
                                    AlertUtil.log("CardWithVersoes", cardSucces.getSubTitulo());
                                    // Title and subtitle both get the matched name, so either
                                    // inverter branch reads the resolved artist.
                                    artista.setTitulo(cardSucces.getSubTitulo());
                                    artista.setSubTitulo(cardSucces.getSubTitulo());
                                    artista.setFoto(cardSucces.getFoto());
                                    // Marking the id -2 makes MenuArtista and verificarFavorito
                                    // see a resolved artist, and keeps a later onCreateView from
                                    // searching again.
                                    artista.idArtista = -2L;
                                    artista.setFotoSmall(cardSucces.getFotoSmall());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Tab index 2 is the playlist tab added for the
                                            // unresolved artist, and it is replaced by related
                                            // artists. The favourite state is then re-read because
                                            // both the id and the name changed.
                                            tabLayout.removeTabAt(2);
                                            tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.artitas_relacionados)));
                                            setViewPager();
                                            verificarFavorito();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // cNet goes up after each failure. Failures seen at 0 and 1 start
                                // a new look-up thread, and one seen at 2 shows the not-found
                                // message, so up to three attempts are made.
                                if (cNet < 2) {
                                    getArtistaInfo();
                                } else {

                                    try {
                                        mensageError(getResources().getString(R.string.nada_encontrado));
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                cNet++;
                            }
                        }
                    }).start();
                }
            } else {
                mensageError(getResources().getString(R.string.desconectado));
            }

        } catch (Exception e) {
            // Also catches getResources failures once the fragment is detached; this call can
            // itself throw then, which is only printed.
            try {
                // Reached when any step before the thread starts throws, such as a null title.
                mensageError(getResources().getString(R.string.nada_encontrado));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Posts the Snackbar on the UI thread so worker threads can call this. All exceptions are
     * swallowed, for example when the activity is gone.
     */
    private void mensageError(final String message) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Snackbar snackbar = Snackbar.make(llMain, message, Snackbar.LENGTH_LONG);

                        AlertUtil.showAlert(snackbar, activity);


                    } catch (Exception es) {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    private void instance(View view) {
        llMain = (LinearLayout) view.findViewById(R.id.llMain);
        toolbar = (Toolbar) view.findViewById(R.id.tbMainMenu);
        vpMainMenu = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tlMainMenu);
        tabLayout.setVisibility(View.VISIBLE);

        // Placeholder title; onCreateView overwrites it right after instance returns.
        toolbar.setTitle(getString(R.string.navegar));

        // The drawer toggle is stored on the host, so the host must be Main or the cast throws.
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ((Main) activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(((Main) activity).toggle);
        ((Main) activity).toggle.syncState();


        // Set after syncState so the back arrow and back action replace the drawer icon and click
        // listener that the toggle put on the toolbar.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main) activity).onBackPressed();
            }
        });

        toolbar.inflateMenu(R.menu.menu_album_artista);
        // Captured by the click listener below to swap the heart icon.
        final MenuItem item = toolbar.getMenu().findItem(R.id.itemAddFav);

        // Needs the menu inflated just before, since it looks up the heart item.
        verificarFavorito();

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.itemAddFav:

                        // favorito reflects the last verificarFavorito or toggle. The delete
                        // reuses its where clause, so it targets the same id and name that were
                        // checked.
                        if (favorito) {
                            //delete
                            DAO dao = new DAO(activity);
                            dao.delete(DataBase.TABLE_F_ARTISTA, where, values);
                            dao.close();
                            item.setIcon(R.drawable.ic_favorite_border_white_24dp);
                            favorito = false;
                        } else {
                            DAO dao = new DAO(activity);
                            // Stored with type Constants.ALBNET. The icon and flag flip only after
                            // the DAO call returns without throwing.
                            dao.insertArtistaFavorito(artista, Constants.ALBNET);
                            dao.close();
                            item.setIcon(R.drawable.ic_favorite_white_24dp);
                            favorito = true;
                        }

                        break;

                    case R.id.item_serach:
                        ((Main) activity).itemClicado(-1, Constants.SEARCHFRAG, FragControl.getSearchFrag(false, -1), true, false, true);

                        break;
                }

                return true;
            }
        });

    }

    /**
     * Reads the favourite state with the artist's current id and name, which the Last.fm look-up
     * may have rewritten; the heart's delete uses the same where-values.
     */
    private void verificarFavorito() {
        try {
            MenuItem item = toolbar.getMenu().findItem(R.id.itemAddFav);
            where = DataBase.ID_DO_ARTISTA + " = '" + artista.idArtista + "' and nome = ?";
            values = new String[]{artista.getTitulo()};

            DAO dao = new DAO(activity);
            // Any matching row counts as favourite. If this throws, favorito and the icon keep
            // their previous state.
            favorito = dao.getArtistaFavorito("where " + where, values).size() > 0;
            item.setIcon(favorito ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp);
            dao.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {

            if (context != null) {
                // The only place activity is assigned; every later use depends on this attach.
                activity = (FragmentActivity) context;
            }

        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter and unbinds drawables so pages and bitmaps are not held past the
        // view's life. view is then null until the next onCreateView.
        vpMainMenu.setAdapter(null);
        Control.unbindDrawables(view);
        view = null;
    }
}
