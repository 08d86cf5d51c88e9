package br.com.dorrodor.king.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import br.com.dorrodor.king.downloader.stubs.FakeMediaStore;
import br.com.dorrodor.king.downloader.stubs.StandInServer;

/** Test helpers: Main started as a user starts it, with the stand-ins, and its screen read back. */
public class Telas {

    public static Main start() throws Exception {
        return start(null);
    }

    public static Main start(Intent intent) throws Exception {
        StandInServer.ensureStarted();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        idle(main);
        return main;
    }

    /** Lets the main looper and the screens' threads run until the condition holds (15 s at most). */
    public static boolean esperar(Activity activity, Callable<Boolean> condition) throws Exception {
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
}
