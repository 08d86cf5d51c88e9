package br.com.dorrodor.king.downloader.utils.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.support.v4.app.i;
import android.support.v4.app.j;
import android.view.View;

import com.bumptech.glide.e_2;
import com.bumptech.glide.f_2;

import java.io.File;

/**
 * Static entry points to Glide that return {@link GlideRequests}.
 */
public final class GlideApp
{
    /**
     * Static-only holder, never instantiated.
     */
    private GlideApp() {
    }

    public static File getPhotoCacheDir(Context context) {
        return e_2.a(context);
    }

    public static File getPhotoCacheDir(Context context, String cacheName) {
        return e_2.a(context, cacheName);
    }

    /**
     * Returns the process-wide Glide singleton, creating it on first use.
     */
    public static e_2 get(Context context) {
        return e_2.b(context);
    }

    /**
     * Replaces the global Glide instance. It must run before the first get or with call, or it has
     * no effect on requests already made.
     */
    @Deprecated
    @SuppressLint("VisibleForTests")
    public static void init(e_2 glide) {
        e_2.a(glide);
    }

    @SuppressLint("VisibleForTests")
    public static void init(Context context, f_2 builder) {
        e_2.a(context, builder);
    }

    /**
     * Releases the global instance so a later call builds a fresh one.
     */
    @SuppressLint("VisibleForTests")
    public static void tearDown() {
        e_2.a();
    }

    /**
     * The cast holds only while Glide's generated request manager factory produces GlideRequests,
     * which ties this class to the app's Glide module.
     */
    public static GlideRequests with(Context context) {
        return (GlideRequests) e_2.c(context);
    }

    public static GlideRequests with(Activity activity) {
        return (GlideRequests) e_2.a(activity);
    }

    public static GlideRequests with(j activity) {
        return (GlideRequests) e_2.a(activity);
    }

    public static GlideRequests with(i fragment) {
        return (GlideRequests) e_2.a(fragment);
    }

    @Deprecated
    public static GlideRequests with(Fragment fragment) {
        return (GlideRequests) e_2.a(fragment);
    }

    /**
     * Looks up the nearest fragment or activity that owns the view, so the requests follow that
     * lifecycle.
     */
    public static GlideRequests with(View view) {
        return (GlideRequests) e_2.a(view);
    }

}
