/*
 * Shows a tabbed favorites screen in the drawer-based Main activity. onCreateView inflates the
 * main layout, instance looks up the views and installs the toolbar and a drawer toggle, then five
 * tabs are added and linked both ways to a ViewPager fed by MenuFavoritas. An ad container is
 * filled on creation and emptied in onDestroyView. The host is cast to Main to share the ad
 * container and toggle, so the fragment must be hosted by that activity.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.menus.MenuFavoritas;

public class FavoritosFrag extends Fragment {
    Activity activity;
    private TabLayout tabLayout;
    public ViewPager vpMainMenu;
    private DrawerLayout drawerLayout;
    View view;
    private Toolbar toolbar;
    public LinearLayout llAdmob;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.maim_fragment, container, false);
        // The empty listener makes the root view clickable, so taps on it are consumed here
        // instead of reaching views beneath this fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        activity = getActivity();
        // instance must run before the tab setup because it assigns tabLayout, vpMainMenu, toolbar
        // and llAdmob used below.
        instance(view);
        // Clearing first leaves exactly the five tabs added here; that count sizes the pager
        // adapter, and tab position i selects page i.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.musics)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.playlist)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.genres)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.artistas)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.albums)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Swipes move the selected tab through this listener and tab taps move the pager through
        // the one below, keeping both in step.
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
        vpMainMenu.setAdapter(new MenuFavoritas(getChildFragmentManager(), tabLayout.getTabCount()));

        toolbar.setTitle(getString(R.string.favorites));

        Control.addAdmob(activity, llAdmob);
        return view;
    }

    public void instance(View view) {
        llAdmob = (LinearLayout) view.findViewById(R.id.llMain);
        ((Main) activity).llAdmobFrag = llAdmob;
        toolbar = (Toolbar) view.findViewById(R.id.tbMainMenu);
        vpMainMenu = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tlMainMenu);
        tabLayout.setVisibility(View.VISIBLE);
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        //ativando o drawer layout
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ((Main) activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(((Main) activity).toggle);
        ((Main) activity).toggle.syncState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            if (context != null) {
                activity = (Activity) context;
            }
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Main's shared adView is detached first so another fragment's container can take it;
            // any exception is ignored so drawable cleanup still runs.
            llAdmob.removeView(((Main) activity).adView);
            llAdmob.removeAllViews();
        } catch (Exception ignored) {
        }
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
