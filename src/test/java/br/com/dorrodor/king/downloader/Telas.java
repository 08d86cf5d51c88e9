package br.com.dorrodor.king.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.content.ComponentName;
import android.media.MediaFormat;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import br.com.dorrodor.king.downloader.models.User;
import br.com.dorrodor.king.downloader.services.DownloadService;
import br.com.dorrodor.king.downloader.services.MusicService;
import br.com.dorrodor.king.downloader.stubs.FakeMediaStore;
import br.com.dorrodor.king.downloader.stubs.StandInServer;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

/** Test helpers: Main started as a user starts it, with the stand-ins, and its screen read back. */
public class Telas {
    /** The last Main started, to turn the device (recreate) as a rotation does. */
    public static ActivityController<Main> tela;

    public static Main start() throws Exception {
        // Without an intent, and with the download service unbindable.
        return start(null);
    }

    /** Main started while the download service runs, so the downloads screen binds to it. */
    public static Main startComDownloads(ServiceController<DownloadService> downloads) throws Exception {
        // The running download service's binder is registered before Main starts, so Main's bind
        // receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), downloads.get().onBind(null));
        return start(null, false);
    }

    public static Main start(Intent intent) throws Exception {
        return start(intent, true);
    }

    private static Main start(Intent intent, boolean semDownloads) throws Exception {
        // StaticValues is dropped first, so Main's startup builds it again from this test's
        // settings.
        novoAparelho();
        StandInServer.ensureStarted();
        decoderMp3();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage state and permissions are set before Main is built, so its first reads see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (semDownloads) {
            // the download service runs only when a download starts it
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                    new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class));
        }
        // setup takes Main through create, start, resume and visible.
        tela = Robolectric.buildActivity(Main.class, intent).setup();
        idle(tela.get());
        return tela.get();
    }

    /** Lets the main looper and the screens' threads run until the condition holds (15 s at most). */
    public static boolean esperar(Activity activity, Callable<Boolean> condition) throws Exception {
        // This uses 15 s of wall-clock time. It returns false on timeout, which callers pass to
        // assertTrue.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle(activity);
            try {
                if (condition.call()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(20);
        }
        return false;
    }

    public static void idle(Activity activity) {
        // The looper runs before layout to apply pending changes and again after it, because
        // layout can post more work. Views have no size until laid out, which tocar needs.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        ShadowLooper.idleMainLooper();
    }

    /** The texts of the shown TextViews with that id under view. */
    public static List<String> textos(View view, int id) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, including its own text.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textos(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return texts;
    }

    /** The emulated device gets an audio/mpeg decoder, which ExoPlayer needs to play. */
    public static void decoderMp3() {
        // The format is 22050 Hz mono.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 22050, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("standin.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(false).build())
                .build());
        // Buffers are 16384 bytes. The decoder copies input to output byte for byte and stops when
        // either buffer is full.
        ShadowMediaCodec.addDecoder("standin.mp3.decoder", new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> {
            while (in.hasRemaining() && out.hasRemaining()) {
                out.put(in.get());
            }
        }));
    }

    /** The player service as the device runs it: created, and bound to whoever binds it. */
    public static ServiceController<MusicService> musicService() {
        // The service is created but not started; starts come later through startCommands.
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), controller.get().onBind(null));
        return controller;
    }

    /** Hands the intents that started the controller's service to it. */
    public static void startCommands(ServiceController<?> controller) {
        Intent intent;
        // This runs until no start is left. Every intent is given startId 1.
        while ((intent = comando(controller.get().getClass())) != null) {
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Clicks the clickable view that holds the text. */
    public static boolean clicar(View view, String text) {
        // The search walks up from the text to the first ancestor with a click listener. It
        // returns false when the text is not shown or nothing above it is clickable, and it throws
        // if view is null.
        for (View v = textoView(view, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                return v.performClick();
            }
        }
        return false;
    }

    /** Scrolls the home feed to the section with that title and returns its row, when shown. */
    public static View mostrar(Main main, String titulo) {
        // "android:switcher:<pager id>:0" is the tag FragmentPagerAdapter gives page 0.
        br.com.dorrodor.king.downloader.fragmenttabs.Recomendado home = (br.com.dorrodor.king.downloader.fragmenttabs.Recomendado)
                main.getSupportFragmentManager().findFragmentById(R.id.flContainer).getChildFragmentManager()
                        .findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // If no section has the title, nothing scrolls, and the search below may return null.
        for (int i = 0; i < home.adapterMain.mainItems.size(); i++) {
            if (titulo.equals(home.adapterMain.mainItems.get(i).title)) {
                ((android.support.v7.widget.RecyclerView) home.getView().findViewById(R.id.recyclerView)).scrollToPosition(i);
            }
        }
        idle(main);
        return secao(main.drawerLayout, titulo);
    }

    /** The home feed section (or any list row) whose title is that text. */
    public static View secao(View view, String titulo) {
        if (view instanceof TextView && view.getId() == R.id.txtTitle && titulo.contentEquals(((TextView) view).getText())) {
            // The grandparent of the title is returned, meaning the row that holds it.
            return (View) view.getParent().getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = secao(((ViewGroup) view).getChildAt(i), titulo);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each test is a new device: StaticValues, a process-wide singleton, is dropped so that it
     * reads this test's settings and storage folder.
     */
    public static void novoAparelho() throws Exception {
        // The field is looked up by its name "instance"; if it is renamed, this throws
        // NoSuchFieldException.
        java.lang.reflect.Field instance = StaticValues.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The next start of that service, skipping the others. */
    public static Intent iniciado(Class<?> service) {
        Intent intent;
        // Starts of other services are consumed while skipping, and later calls do not see them.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The next start of a service the app also binds. Robolectric records the intents of
     * bindService among the starts; the app binds with bare intents, which are no starts.
     */
    public static Intent comando(Class<?> service) {
        Intent intent;
        do {
            intent = iniciado(service);
        } while (intent != null && intent.getExtras() == null);
        return intent;
    }

    /** A finger's tap at the middle of the view: only a view that has a size on the screen gets it. */
    public static void tocar(Activity activity, View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        // The tap lands at the centre; a view with no size is tapped at its corner.
        float x = xy[0] + view.getWidth() / 2f, y = xy[1] + view.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger is lifted 50 ms after going down, so the gesture is a tap, not a long press.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(activity);
    }

    /** Long-presses the view that holds the text. */
    public static boolean segurar(View view, String text) {
        for (View v = textoView(view, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isLongClickable()) {
                return v.performLongClick();
            }
        }
        return false;
    }

    /** The shown TextView with that text. */
    public static TextView textoView(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact and case-sensitive; the first visible match in depth-first order
        // wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = textoView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A paid user (days > 0) logs in, as only a test may do here. */
    public static void logarPago(Main main) {
        User pago = new User();
        pago.id = "1";
        pago.nome = "Ana";
        pago.email = "ana@mail.example";
        pago.foto = "";
        pago.days = 30;
        DAO dao = new DAO(main);
        dao.login(pago);
        // The user is read back from the database into Main, so Main sees the login without a
        // restart.
        main.logged = dao.getLogged();
        dao.close();
    }
}
