/*
 * Builds the browsing screen: one tab labelled as top artists, a MenuMain pager sized by the tab
 * count, and a listener that turns tab taps into page changes. The toolbar is set up as the action
 * bar with a drawer toggle stored on Main, and llAdmob is published to Main and filled with an ad.
 * instance() relies on the activity field already set in onAttach, because onCreateView assigns
 * getActivity() only after calling it.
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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.fragmenttabs.Recomendado;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.menus.MenuMain;

public class MainFragment extends Fragment {
    private Toolbar toolbar;
    private ViewPager vpMainMenu;
    private MenuMain myPagerMenuMain;
    private TabLayout tabLayout;
    private FragmentActivity activity;
    public LinearLayout llAdmob;
    private DrawerLayout drawerLayout;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.maim_fragment, null, false);
        // Makes the root clickable so taps on empty areas do not pass to views behind the
        // fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        instance(view);
        this.activity = getActivity();
        this.tabLayout.removeAllTabs();
        try {
            this.tabLayout.addTab(tabLayout.newTab().setText("" + activity.getString(R.string.top_artists)));
        } catch (Exception e) {
            this.tabLayout.addTab(tabLayout.newTab().setText("Top Artists"));
        }

        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The pager gets as many pages as there are tabs, here one.
        myPagerMenuMain = new MenuMain(getChildFragmentManager(), this.tabLayout.getTabCount());
        this.vpMainMenu.setAdapter(myPagerMenuMain);
        this.vpMainMenu.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        this.tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The lookup runs before setCurrentItem, so it finds the page being left. When
                // found, that fragment is cast to Recomendado and its adapter's ad is removed.
                if (tab.getPosition() == 1) {
                    // pager adapters tag their pages as "android:switcher:<pager id>:<position>"
                    Fragment f = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + vpMainMenu.getCurrentItem());
                    if (f != null) {
                        ((Recomendado) f).adapterMain.removeAd();
                    }
                }
                MainFragment.this.vpMainMenu.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Control.addAdmob(activity, llAdmob);

        return view;
    }

    /**
     * Uses the activity captured in onAttach, and needs it to be a Main for llAdmobFrag and the
     * toggle. The toggle created here replaces any earlier one on Main.
     */
    private void instance(View view) {
        this.toolbar = (Toolbar) view.findViewById(R.id.tbMainMenu);
        vpMainMenu = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tlMainMenu);
        llAdmob = (LinearLayout) view.findViewById(R.id.llMain);
        ((Main) activity).llAdmobFrag = llAdmob;
        tabLayout.setVisibility(View.VISIBLE);
        toolbar.setTitle(getString(R.string.navegar));
        ((AppCompatActivity) activity).setSupportActionBar(this.toolbar);
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ((Main) activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar,
            R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(((Main) activity).toggle);
        ((Main) activity).toggle.syncState();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ((context instanceof Activity) && context != null) {
            this.activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        try {
            // Detaches Main's shared ad view first, then clears the container; failures are
            // ignored.
            llAdmob.removeView(((Main) activity).adView);
            llAdmob.removeAllViews();
        } catch (Exception e) {
        }
        // Releases the view's drawables and drops the root reference once the view is torn down.
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }

}
