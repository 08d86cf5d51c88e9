/*
 * Hosts the app's screens: a navigation drawer, the flContainer area for screens and a bottom
 * sheet (flPlayer) for the player. Every screen change goes through itemClicado, which tags each
 * fragment with the decimal string of its code so it can be found or popped again later. The
 * activity binds to MusicService without creating it, so musicService is set only while the
 * service is already running. Intents from notifications that need the playing song are kept in
 * pendingIntent and handled once the service connects, or at once if it is already connected.
 * Lists loaded by screens live in a retained SaveFrag, so they survive recreation.
 */
package br.com.dorrodor.king.downloader;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import br.com.dorrodor.king.downloader.fragmentactivity.EqualizerFragment;
import br.com.dorrodor.king.downloader.fragmentactivity.Enviar;
import br.com.dorrodor.king.downloader.fragmentactivity.FavoritosFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.HistoricoFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.MainFragment;
import br.com.dorrodor.king.downloader.fragmentactivity.PlayerFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.PlaylistsFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.SobreFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.VideosFrag;
import br.com.dorrodor.king.downloader.fragmenttabs.SaveFrag;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.User;
import br.com.dorrodor.king.downloader.services.MusicService;
import br.com.dorrodor.king.downloader.services.NotificationService;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;

/**
 * The start: a drawer with the app's screens, a container for them and a bottom sheet for the
 * player. Screens are shown through itemClicado under the tag of their code.
 */
public class Main extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ServiceConnection {
    /**
     * Tag of the retained SaveFrag, so that after recreation getSaveFragment finds the existing
     * instance instead of adding a second one.
     */
    private static final String SAVE_FRAG = "saveFrag";

    public WeakReference<Main> mainIsRunning;
    /**
     * True from onPause until the next onResume.
     */
    public boolean pausado;
    /**
     * Theme colorPrimary, read once in onCreate; it is 0 if the theme does not define the
     * attribute.
     */
    public int colorPrimary;
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    public ActionBarDrawerToggle toggle;
    public LinearLayout llAdmobFrag;
    /**
     * Ad bar of the screen on show; HistoricoFrag sets it to its own bar.
     */
    public LinearLayout llAdmobLetra;
    public AdView adView;
    public AdView adViewMain;
    public AdView adViewPlayer;
    public User logged;
    public AppnextAPI api;
    public ArrayList<AppnextAd> ads;
    public SaveFrag saveFrag;
    /**
     * Set here and by PlayerFrag when the service connects, and cleared by a disconnect or by
     * PlayerFrag.fechar.
     */
    public MusicService musicService;
    /**
     * Decides whether setBottomSheetHidden collapses the sheet (a player exists) or hides it.
     */
    public PlayerFrag player;
    public BottomSheetBehavior bottomSheetBehavior;
    /**
     * The last notification intent still waiting for the service; onMusicService uses it once and
     * then clears it.
     */
    private Intent pendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainIsRunning = new WeakReference<>(this);
        // The TypedArray must be recycled after the colour is read.
        TypedArray atributos = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        colorPrimary = atributos.getColor(0, 0);
        atributos.recycle();
        setContentView(R.layout.main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.navView);
        navigationView.setNavigationItemSelectedListener(this);
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.flPlayer));
        // The sheet stays hidden until a player is placed in flPlayer.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        DAO dao = new DAO(this);
        logged = dao.getLogged();
        dao.close();
        // Runs getSaveFragment before anything else reads saveFrag, so ads kept from before a
        // rotation are reused.
        ads = getSaveFragment().ads;
        // offers kept over a turn report their views and clicks through this activity's api
        if (ads != null) api = new AppnextAPI(this, "APPNEXT_PLACEMENT_ID");

        // Only on a fresh start; on recreation the fragment manager restores the screens itself,
        // so adding MainFragment again would stack a copy. The update check and alarm scheduling
        // also run only on a fresh start.
        if (savedInstanceState == null) {
            itemClicado(R.id.itemNavegar, R.id.itemNavegar, new MainFragment(), false, true, false);
            Control.verificarPorAtualizacao(this, false);
            agendarPlaylistDoDia();
        } else {
            // Restored player, found under the tag that itemClicado gave it.
            player = (PlayerFrag) getSupportFragmentManager().findFragmentByTag(Constants.PLAYERFRAG + "");
        }
        // Flags 0 means no BIND_AUTO_CREATE: the connection comes only if MusicService has been
        // started, for example by PlayerFrag.
        bindService(new Intent(this, MusicService.class), this, 0);
        // Runs after bindService; when the connection is not there yet, musicService is still null
        // and the intent waits in pendingIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the newest one.
        setIntent(intent);
        handleIntent(intent);
    }

    /** The extras the notifications put on their intents. */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // verDownloads makes the downloads list the root screen.
        if (intent.getStringExtra("verDownloads") != null) {
            itemClicado(R.id.itemBaixadas, Constants.BAIXADAS, FragControl.getMMusicasFrag(true), false, true, false);
        } else if (intent.getIntExtra("itemSelect", -1) == Constants.PLAYLISTS && intent.getParcelableArrayListExtra("list") != null) {
            ArrayList<CardWithVersoes> list = intent.getParcelableArrayListExtra("list");
            CardWithVersoes playlist = new CardWithVersoes();
            playlist.setTitulo(getString(R.string.musics));
            itemClicado(-1, Constants.MUSICAS_PLAYLIST, FragControl.getMusicasPlaylist(null, list, playlist, 0, false), true, false, false);
        } else if (intent.hasExtra("bindService") || intent.hasExtra("clickNotification") || intent.getStringExtra(Constants.SHARE) != null) {
            pendingIntent = intent;
            if (musicService != null) {
                onMusicService();
            }
        }
    }

    /** Shows the player of the running service, or shares its song, as the notification asked. */
    private void onMusicService() {
        // The intent is taken and cleared first, so a reconnect cannot handle it a second time.
        Intent intent = pendingIntent;
        pendingIntent = null;
        CardWithVersoes playing = musicService.getMusicPlaying();
        // With no song playing the intent is dropped.
        if (intent == null || playing == null) {
            return;
        }
        if (intent.getStringExtra(Constants.SHARE) != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            // The shared text is "title - subtitle".
            share.putExtra(Intent.EXTRA_TEXT, playing.getTitulo() + " - " + playing.getSubTitulo());
            startActivity(Intent.createChooser(share, getString(R.string.app_name)));
        } else {
            // The PLAYERFRAG code sends the new player to the bottom sheet and expands it.
            itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(this, musicService.getMusicList(),
                    musicService.getMusicPosition(), musicService.quemChama, null, true), false, true, false);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Binders of any other type are ignored.
        if (!(service instanceof MusicService.MyBinder)) {
            return;
        }
        musicService = ((MusicService.MyBinder) service).getService();
        // Handles a notification intent that arrived before the connection.
        if (pendingIntent != null) {
            onMusicService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        musicService = null;
    }

    /** Posts the daily playlist once a day. */
    private void agendarPlaylistDoDia() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent, together with FLAG_UPDATE_CURRENT, give the same
        // PendingIntent on every fresh start, so scheduling again replaces the alarm instead of
        // adding a second one.
        PendingIntent pending = PendingIntent.getService(this, 0, new Intent(this, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // First run about an hour from now, then about once a day; inexact, so the system may
        // batch it, and RTC does not wake the device.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_DAY, pending);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The player is moved aside before any screen is opened.
        setBottomSheetHidden();
        if (id == R.id.itemNavegar) {
            itemClicado(id, id, new MainFragment(), false, true, false);
        } else if (id == R.id.itemPesquisar) {
            // Search and equalizer are pushed with removerExistente, so only one instance of each
            // stays on the stack; the other items become the root screen.
            itemClicado(-1, Constants.SEARCHFRAG, FragControl.getSearchFrag(false, -1), true, false, true);
        } else if (id == R.id.itemHistorico) {
            itemClicado(id, Constants.HISTORICOFRAG, new HistoricoFrag(), false, true, false);
        } else if (id == R.id.itemPlaylists) {
            itemClicado(id, Constants.PLAYLISTS, new PlaylistsFrag(), false, true, false);
        } else if (id == R.id.itemFavoritos) {
            itemClicado(id, id, new FavoritosFrag(), false, true, false);
        } else if (id == R.id.itemBaixadas) {
            itemClicado(id, Constants.BAIXADAS, FragControl.getMMusicasFrag(true), false, true, false);
        } else if (id == R.id.itemMinhasMusicas) {
            itemClicado(id, Constants.MUSICAS_DO_CARTAO, FragControl.getMMusicasFrag(false), false, true, false);
        } else if (id == R.id.itemVideos) {
            itemClicado(id, id, new VideosFrag(), false, true, false);
        } else if (id == R.id.itemEqualizador) {
            EqualizerFragment equalizer = new EqualizerFragment();
            // The equalizer is registered as a back stack listener before it is added.
            getSupportFragmentManager().addOnBackStackChangedListener(equalizer);
            itemClicado(-1, id, equalizer, true, false, true);
        } else if (id == R.id.itemSobre) {
            itemClicado(id, id, new SobreFrag(), false, true, false);
        } else if (id == R.id.itemEnviar) {
            itemClicado(id, id, new Enviar(), false, true, false);
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows fragment under the tag code. The player goes to the bottom sheet (a null fragment
     * means the existing player was updated). empilhar pushes the screen over the current one on
     * the back stack, comoRaiz makes it the root screen and clears the stack, removerExistente
     * first removes an instance already shown under that tag.
     */
    public void itemClicado(int menuItemId, int code, Fragment fragment, boolean empilhar, boolean comoRaiz, boolean removerExistente) {
        FragmentManager fm = getSupportFragmentManager();
        // Example: code 7 gives the tag "7", which findFragmentByTag and popupItemBackState use
        // later.
        String tag = String.valueOf(code);
        // -1 leaves the drawer selection unchanged.
        if (menuItemId != -1) {
            navigationView.setCheckedItem(menuItemId);
        }
        // replace keeps a single player in flPlayer; a null fragment only expands the sheet.
        if (code == Constants.PLAYERFRAG) {
            if (fragment != null) {
                fm.beginTransaction().replace(R.id.flPlayer, fragment, tag).commitAllowingStateLoss();
            }
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            return;
        }
        if (fragment == null) {
            return;
        }
        if (comoRaiz) {
            // Pops the whole stack synchronously, so the replace acts on the base content only.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.beginTransaction().replace(R.id.flContainer, fragment, tag).commitAllowingStateLoss();
        } else {
            // Pops back to and including the entry named with this tag, which exists only if that
            // screen was pushed with empilhar; without such an entry nothing is popped.
            if (removerExistente && fm.findFragmentByTag(tag) != null) {
                fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            // add keeps the screen below alive, and Back still undoes it; only with empilhar is
            // the entry named, and so reachable by popupItemBackState.
            fm.beginTransaction().add(R.id.flContainer, fragment, tag).addToBackStack(empilhar ? tag : null).commitAllowingStateLoss();
        }
    }

    public void popupItemBackState(int code) {
        // Pops, without waiting, the entry named with code and everything above it; screens added
        // with a null name cannot be reached this way.
        getSupportFragmentManager().popBackStack(code + "", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Moves the player out of the way: collapsed to its bar, or hidden when there is none. */
    public void setBottomSheetHidden() {
        bottomSheetBehavior.setState(player != null ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    public void onBackPressed() {
        // Back closes, in this order: the drawer, the expanded sheet, the top screen, and then the
        // activity.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            setBottomSheetHidden();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /** The retained store of the lists the screens loaded. */
    public SaveFrag getSaveFragment() {
        // Looks in the field first, then by tag, and creates the store only after both miss.
        if (saveFrag == null) {
            saveFrag = (SaveFrag) getSupportFragmentManager().findFragmentByTag(SAVE_FRAG);
            if (saveFrag == null) {
                saveFrag = new SaveFrag();
                // commitNow makes the store findable at once, since onCreate reads ads right after
                // this returns.
                getSupportFragmentManager().beginTransaction().add(saveFrag, SAVE_FRAG).commitNowAllowingStateLoss();
            }
        }
        return saveFrag;
    }

    /** Permission results go on to the screens and their pages, which check their own request codes. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        repassar(getSupportFragmentManager(), requestCode, permissions, grantResults);
    }

    private void repassar(FragmentManager fm, int requestCode, String[] permissions, int[] grantResults) {
        // Skips null or detached entries and recurses into nested managers, so pager pages receive
        // the result too.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment != null && fragment.isAdded()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                repassar(fragment.getChildFragmentManager(), requestCode, permissions, grantResults);
            }
        }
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

    @Override
    protected void onDestroy() {
        // Matches the bindService in onCreate.
        unbindService(this);
        super.onDestroy();
    }
}
