/*
 * Shows a web page in a WebView under its own toolbar inside Main. onCreateView inflates the
 * layout and sets activity. instance() binds the views and wires Main's drawer toggle to this
 * toolbar. The URL from the "link" argument is then loaded with JavaScript on, and a progress
 * overlay hides once loading passes half way. The activity must be a Main, because instance()
 * casts it to reach the shared toggle field.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.utils.Control;

public class WebFrag extends Fragment {
    View view;
    private Activity activity;
    private WebView wv;
    FrameLayout flProgress;
    private DrawerLayout drawerLayout;
    Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.webview, container, false);
        // A click listener, even an empty one, makes the root clickable, so taps on blank areas
        // stop here instead of reaching views behind the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        activity = getActivity();
        // The arguments bundle is required here and must carry the URL under "link".
        String link = getArguments().getString("link");

        // activity must already be set when instance() runs, since it casts it to Main and looks
        // up the drawer through it.
        instance();


        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            boolean error = false;
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(final WebView view, final String url) {

            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {

            }

        });
        wv.loadUrl(link);
        wv.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100; at 51 or more the overlay is hidden, so the page
                // shows while the rest is still loading.
                if (progress > 50) {
                    flProgress.setVisibility(View.GONE);
                }
            }
        });
        return view;
    }
    private void instance() {
        wv = (WebView) view.findViewById(R.id.webview);
        flProgress = (FrameLayout) view.findViewById(R.id.flProgressBar);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.buy));

        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerLayout);
        ((Main) activity).toggle = new android.support.v7.app.ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(((Main) activity).toggle);

        ((Main) activity).toggle.syncState();

        // The back arrow is set after syncState, which draws the drawer indicator on the toolbar,
        // so the arrow replaces it. The listener below likewise replaces the one the toggle
        // installed.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Main) activity).onBackPressed();

                Control.hideSoftKeyboard(activity);
            }
        });

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity && context != null){
            activity = (FragmentActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        // Drawables are unbound while the root is still referenced, then the field is cleared so
        // the view tree can be released.
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }
}
