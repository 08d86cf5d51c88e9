package br.com.dorrodor.king.downloader;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.lang.ref.WeakReference;

/**
 * The start: a drawer with the app's screens, a container for them and a bottom sheet for the
 * player.
 */
public class Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public WeakReference<Main> mainIsRunning;
    public boolean pausado;
    public int colorPrimary;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainIsRunning = new WeakReference<>(this);
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        colorPrimary = a.getColor(0, 0);
        a.recycle();
        setContentView(R.layout.main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navView);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        pausado = false;
    }

    @Override
    protected void onPause() {
        pausado = true;
        super.onPause();
    }
}
