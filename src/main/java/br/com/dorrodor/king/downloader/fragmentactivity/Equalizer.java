/*
 * Builds an equalizer screen inside the drawer-based Main activity. onCreateView inflates the
 * layout, asks the activity's music service to initialize equalization, installs this fragment's
 * toolbar as the action bar with a new drawer toggle, and fills an ad container. onDestroyView
 * detaches the ad views and drawables before dropping the root view. The host is cast to Main
 * throughout, so the fragment must be hosted by that activity and its musicService must be set
 * when the view is created.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.utils.Control;

public class Equalizer extends Fragment {
    private Activity activity;
    private DrawerLayout drawerLayout;
    public LinearLayout llAdmob;
    View view;
    Toolbar toolbar;
    private SeekBar mySeekBar1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.equalizer, container, false);
        // The empty listener makes the root view clickable, so taps on it are consumed here
        // instead of reaching views beneath this fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        activity = getActivity();
        // With the instance retained across configuration changes, activity is reassigned here and
        // in onAttach so it points at the current host.
        setRetainInstance(true);
        mySeekBar1 = (SeekBar) view.findViewById(R.id.mySeekBar1);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((Main) activity).musicService.initEqualize();
        llAdmob = (LinearLayout) view.findViewById(R.id.llAdmob);
        ((Main) activity).llAdmobFrag = llAdmob;
        toolbar.setTitle(getString(R.string.equalizer));
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        //ativando o drawer layout
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ((Main) activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(((Main) activity).toggle);
        ((Main) activity).toggle.syncState();
        Control.addAdmob(activity, llAdmob);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            if (context != null) {
                activity = (FragmentActivity) context;
            }
        }
    }



    @Override
    public void onDestroyView() {
        try {
            // Main's shared adView is detached first so it can be added to another fragment's
            // container; any exception here is ignored so the drawable cleanup below still runs.
            llAdmob.removeView(((Main) activity).adView);
            llAdmob.removeAllViews();
        } catch (Exception ignored) {
        }
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
