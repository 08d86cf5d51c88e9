/*
 * Shows a three-page pager for the tag passed in the "tag" argument, with a toolbar offering
 * search and a favourite toggle. onAttach stores the host, then onCreateView reads the tag,
 * instance() wires the toolbar, drawer toggle and menu, and setViewPager() installs a MenuTags
 * adapter. Favourite tags live in app preferences under "tags_fav" as one string where every entry
 * ends with a comma, such as "rock,jazz,". The favorito field mirrors whether the current tag is
 * in that string and decides which heart icon shows and whether the next click removes or appends.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.menus.MenuTags;

public class TagFrag extends Fragment {

    private FragmentActivity activity;
    private int cNet=0;

    private DrawerLayout drawerLayout;

    private LinearLayout llMain;
    private Toolbar toolbar;

    private ViewPager vpMainMenu;
    private TabLayout tabLayout;

    private MenuTags myPagerAdapterMenu;
    String[] values;
    String where;
    View view;

    /**
     * True when the tag was found in "tags_fav" at setup or added by the menu since.
     */
    private boolean favorito;
    private String tag;


    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.artista_layout, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The fragment must be created with arguments holding "tag"; getArguments() returning null
        // would throw here.
        tag = getArguments().getString("tag");

        instance(view);

        // Replaces the temporary title that instance() set.
        toolbar.setTitle(""+tag);


        // Tab positions go straight to setCurrentItem, so this order is the page order of the
        // adapter.
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.top_musics)));
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.top_artists)));
        tabLayout.addTab(tabLayout.newTab().setText(getActivity().getString(R.string.albums)));


        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        setViewPager();

        // Together with the tab listener below, this keeps swipes and tab taps in sync in both
        // directions.
        vpMainMenu.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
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

    private void setViewPager()
    {
        try {

            // The progress overlay is hidden before the adapter is set, since MenuTags builds its
            // pages itself.
            view.findViewById(R.id.flProgressBar).setVisibility(View.GONE);


            // 3 is the page count, one per tab added in onCreateView.
            myPagerAdapterMenu = new MenuTags(getChildFragmentManager(), 3, tag);
            vpMainMenu.setAdapter(myPagerAdapterMenu);
            vpMainMenu.setVisibility(View.VISIBLE);
        }catch (IllegalStateException e)
        {
            // If setting up the adapter fails with IllegalStateException, it is logged and the
            // pager keeps its layout state.
            e.printStackTrace();
        }
    }

    private void instance(View view)
    {
        llMain = (LinearLayout) view.findViewById(R.id.llMain);
        toolbar = (Toolbar) view.findViewById(R.id.tbMainMenu);
        vpMainMenu = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tlMainMenu);
        tabLayout.setVisibility(View.VISIBLE);

        // Temporary; onCreateView overwrites it with the tag once this returns.
        toolbar.setTitle(getString(R.string.navegar));

        drawerLayout = (DrawerLayout)activity.findViewById(R.id.drawerLayout);
        ((Main)activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(
                activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close
        );
        drawerLayout.addDrawerListener(((Main)activity).toggle);
        ((Main)activity).toggle.syncState();


        // Set after the toggle has synced, so the back arrow and its click handler take the place
        // of the drawer icon the toggle installed.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Main)activity).onBackPressed();
            }
        });

        toolbar.inflateMenu(R.menu.menu_album_artista);

        final MenuItem itemAddFav = toolbar.getMenu().findItem(R.id.itemAddFav);

        try
        {
            // null when no favourite was ever saved, which the check below treats as not
            // favourite.
            String tagString = activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE).getString("tags_fav", null);

            AlertUtil.log("tagString - "+tag, tagString);

            // Whole entries are matched, so "pop" is not found inside "k-pop,".
            if(tagString != null && ("," + tagString).contains("," + tag + ","))
            {
                itemAddFav.setIcon(R.drawable.ic_favorite_white_24dp);
                favorito = true;
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId())
                {
                    // Opens search through Main's fragment switch.
                    case R.id.item_serach:

                        ((Main)activity).itemClicado(-1, Constants.SEARCHFRAG, FragControl.getSearchFrag(false, -1), true, false, true);
                        break;
                    case R.id.itemAddFav:

                        String tags;

                        // favorito chooses between removing the tag from the stored string and
                        // appending it.
                        if(favorito)
                        {
                            tags = activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE).getString("tags_fav", null);
                            // Removes the whole "tag," entry; with "rock,jazz," and tag "jazz"
                            // the result is "rock,".
                            tags = ("," + tags).replace("," + tag + ",", ",").substring(1);
                            activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE).edit().putString("tags_fav", tags).apply();

                            favorito = false;
                            itemAddFav.setIcon(R.drawable.ic_favorite_border_white_24dp);

                        }else
                        {
                            tags = activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE).getString("tags_fav", null);

                            if(tags == null)
                                tags = "";

                            // Appending keeps the trailing-comma format the contains check relies
                            // on: "rock," with tag "pop" becomes "rock,pop,", and an empty start
                            // gives "pop,".
                            tags = tags + tag+",";
                            activity.getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE).edit().putString("tags_fav", tags).apply();

                            itemAddFav.setIcon(R.drawable.ic_favorite_white_24dp);

                            favorito = true;

                        }
                        break;
                }

                // Every menu click is reported as handled, including ids the switch does not
                // match.
                return true;
            }
        });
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
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the adapter lets the pager release its pages before drawables are unbound.
        vpMainMenu.setAdapter(null);
        Control.unbindDrawables(view);
        view = null;
    }
}
