/*
 * Shows a single-tab video pager whose MenuVideos adapter is installed only once read access to
 * external storage is available, either at once through Control.permitions or later in
 * onRequestPermissionsResult. instance() binds the views, hands the ad container to Main and
 * rebuilds Main's drawer toggle around this toolbar, then onCreateView adds the ad. The tab strip
 * is hidden until setContent sets the adapter and makes the strip and the pager visible.
 * onDestroyView detaches Main's ad view and drops the view and activity references.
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
import br.com.dorrodor.king.downloader.utils.menus.MenuVideos;

public class VideosFrag extends Fragment {

    Activity activity;
    public LinearLayout llAdmob;
    private Toolbar toolbar;

    public ViewPager vpMainMenu;
    private TabLayout tabLayout;

    private DrawerLayout drawerLayout;

    View view;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.maim_fragment, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The host must be a Main; instance() casts it to reach the shared ad and toggle fields.
        activity = getActivity();

        instance(view);

        // Clearing first leaves exactly one tab, and setContent uses that count as the page count.
        tabLayout.removeAllTabs();
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.video)));

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Overrides the VISIBLE set in instance(), so the strip stays hidden until setContent
        // runs.
        tabLayout.setVisibility(View.GONE);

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

        // When Control.permitions returns false the pager is left empty and
        // onRequestPermissionsResult fills it later.
        if(Control.permitions(activity, Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.storage_mensage_permition_player), Constants.PERMITION_CODE))
        {
            setContent();
        }

        toolbar.setTitle(getString(R.string.video));
        Control.addAdmob(activity, llAdmob);

        return view;
    }

    public void instance(View view)
    {
        // The root container llMain is used as the ad container and shared with Main.
        llAdmob = (LinearLayout) view.findViewById(R.id.llMain);
        ((Main) activity).llAdmobFrag = llAdmob;

        toolbar = (Toolbar) view.findViewById(R.id.tbMainMenu);
        vpMainMenu = (ViewPager) view.findViewById(R.id.pager);
        tabLayout = (TabLayout) view.findViewById(R.id.tlMainMenu);
        tabLayout.setVisibility(View.VISIBLE);

        ((AppCompatActivity) activity).setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ((Main)activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(
                activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close
        );
        drawerLayout.addDrawerListener(((Main)activity).toggle);
        ((Main)activity).toggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == Constants.PERMITION_CODE)
        {
            // Scans every returned permission; setContent runs for each READ_EXTERNAL_STORAGE
            // entry that was granted.
            for(int i = 0; i < permissions.length; i++)
            {
                if(permissions[i].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED)
                {
                    setContent();
                    AlertUtil.log("permissions", "permissions ok");
                }
                else
                {
                    AlertUtil.log("permissions", "permissions no");
                }
            }
        }
        AlertUtil.log("permissions", "permissions ok");
    }

    public void setContent()
    {
        // With the single tab from onCreateView the adapter is built for one page.
        vpMainMenu.setAdapter(new MenuVideos(getChildFragmentManager(), tabLayout.getTabCount()));
        tabLayout.setVisibility(View.VISIBLE);
        vpMainMenu.setVisibility(View.VISIBLE);
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            if(context!=null){
                activity=(Activity) context;
            }
        }
    }

    @Override
    public void onDestroyView() {

        try {
            // Main owns the ad view, so it is detached from this container before clearing; any
            // exception is ignored so teardown continues.
            llAdmob.removeView(((Main) activity).adView);
            llAdmob.removeAllViews();

        } catch (Exception ignored) {

        }

        view = null;
        // Dropped with the view; onCreateView reads getActivity() again when the view is next
        // created.
        activity = null;
        super.onDestroyView();
    }
}
