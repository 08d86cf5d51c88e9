/*
 * Hosts the user's music screens: a toolbar, a tab strip and a ViewPager whose pages depend on the
 * "playlist" flag. With playlist set there are three tabs (downloading, artists, musics) backed by
 * MenuMeusDownload. Otherwise there are four tabs (artists, albums, musics, files) backed by
 * MenuMinhasMusicas. The pager adapter is set only once storage read permission is confirmed,
 * either right away or from onRequestPermissionsResult. The toolbar becomes the activity's action
 * bar with a drawer toggle kept on Main, and an ad is added to llAdmob.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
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
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.menus.MenuMeusDownload;
import br.com.dorrodor.king.downloader.utils.menus.MenuMinhasMusicas;

public class MMusicasFrag extends Fragment {
    /**
     * Comes from the arguments and is replaced by the saved value on recreation. It decides both
     * the tab set and which pager adapter setContent installs.
     */
    private boolean playlist;
    public LinearLayout llAdmob;
    private Toolbar toolbar;
    public ViewPager vpMainMenu;
    private MenuMinhasMusicas myPagerAdapterMenu;
    private TabLayout tabLayout;
    private DrawerLayout drawerLayout;
    View view;
    Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.maim_fragment, container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        activity = getActivity();
        playlist = getArguments().getBoolean("playlist");
        instance(view);
        if (savedInstanceState != null) {
            try {
                playlist = savedInstanceState.getBoolean("playlist");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The tabs must be built before setContent, because both adapters are sized by
        // getTabCount(): 3 in playlist mode and 4 otherwise.
        tabLayout.removeAllTabs();
        if (playlist) {
            tabLayout.addTab(tabLayout.newTab().setText(this.getString(R.string.downloading)));
        }
        tabLayout.addTab(tabLayout.newTab().setText(this.getString(R.string.artistas)));
        if (!playlist) {
            tabLayout.addTab(tabLayout.newTab().setText(this.getString(R.string.albums)));
        }
        tabLayout.addTab(tabLayout.newTab().setText(this.getString(R.string.musics)));
        if (!playlist) {
            tabLayout.addTab(tabLayout.newTab().setText(this.getString(R.string.files)));
        }
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // The tab strip stays hidden until setContent shows it together with the pager.
        tabLayout.setVisibility(View.GONE);
        vpMainMenu.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                MMusicasFrag.this.vpMainMenu.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // If Control.permitions returns true, the content is shown now; otherwise it waits for
        // onRequestPermissionsResult with Constants.PERMITION_CODE.
        if (Control.permitions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, this.getString(R.string.storage_mensage_permition_player), Constants.PERMITION_CODE)) {
            setContent();
        }

        if (playlist) {
            toolbar.setTitle(getString(R.string.downloaded));
            // In playlist mode page 1 is the artists tab, because index 0 is the downloading tab.
            vpMainMenu.setCurrentItem(1);
        } else {
            toolbar.setTitle(getString(R.string.minhas_musics));
        }
        Control.addAdmob(activity, llAdmob);
        return view;
    }

    /**
     * Besides finding the views, this publishes llAdmob to Main. It replaces Main's drawer toggle
     * with one bound to this toolbar, so the drawer button follows whichever fragment last created
     * its view.
     */
    public void instance(View view) {
        this.llAdmob = (LinearLayout) view.findViewById(R.id.llMain);
        ((Main) activity).llAdmobFrag = llAdmob;
        this.toolbar = (Toolbar) view.findViewById(R.id.tbMainMenu);
        this.vpMainMenu = (ViewPager) view.findViewById(R.id.pager);
        this.tabLayout = (TabLayout) view.findViewById(R.id.tlMainMenu);
        this.tabLayout.setVisibility(View.VISIBLE);
        ((AppCompatActivity) this.activity).setSupportActionBar(this.toolbar);
        this.drawerLayout = (DrawerLayout) this.activity.findViewById(R.id.drawerLayout);
        ((Main) this.activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(this.activity, this.drawerLayout, this.toolbar, R.string.drawer_open, R.string.drawer_close);
        this.drawerLayout.addDrawerListener(((Main) this.activity).toggle);
        ((Main) this.activity).toggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.PERMITION_CODE) {
            // setContent runs for each returned entry that is read-external-storage and granted.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    setContent();
                    AlertUtil.log("permissions", "permissions ok");
                } else {
                    AlertUtil.log("permissions", "permissions no");
                }
            }
        }
        AlertUtil.log("permissions", "permissions ok");
    }

    public void setContent() {
        if (this.playlist) {
            this.vpMainMenu.setAdapter(new MenuMeusDownload(getChildFragmentManager(), this.tabLayout.getTabCount()));
        } else {
            this.myPagerAdapterMenu = new MenuMinhasMusicas(getChildFragmentManager(), this.tabLayout.getTabCount());
            this.vpMainMenu.setAdapter(this.myPagerAdapterMenu);
        }
        this.tabLayout.setVisibility(View.VISIBLE);
        this.vpMainMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ((context instanceof Activity) && context != null) {
            this.activity = (Activity) context;
        }
    }

    /**
     * The flag saved here is read back in onCreateView and takes precedence over the argument.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("playlist", this.playlist);
    }

    @Override
    public void onDestroyView() {
        // Takes Main's shared ad view out of this container before clearing it; any exception,
        // such as a missing Main, is ignored.
        try {
            llAdmob.removeView(((Main) activity).adView);
            llAdmob.removeAllViews();
        } catch (Exception e) {
        }
        this.myPagerAdapterMenu = null;
        view = null;
        activity = null;
        super.onDestroyView();
    }

}
