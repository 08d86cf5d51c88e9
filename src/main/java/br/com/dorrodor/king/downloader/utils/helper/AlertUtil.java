/*
 * Gates UI notifications on the state of the Main activity passed in as the context. isRunning and
 * each showAlert overload repeat one check: the reference in mainIsRunning must be set and not
 * finishing, the context itself must not be finishing, pausado must be false, and from API 17 on
 * the activity must not be destroyed. A context that is not Main fails the cast, the exception is
 * caught, and nothing is shown. dismissWithCheck closes dialogs through dismissWithTryCatch, which
 * absorbs errors from closing a dialog whose window is gone.
 */
package br.com.dorrodor.king.downloader.utils.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import br.com.dorrodor.king.downloader.Main;

/**
 * Shows and dismisses dialogs, toasts and snackbars only while the Main activity
 * is alive, not finishing and not paused.
 */
public class AlertUtil {

    /**
     * Returns true only when every part of the check passes. A non-Main context, a null context or
     * any other exception gives false instead of propagating.
     */
    public static boolean isRunning(Context context){
        try {
            // The conditions are evaluated left to right, so a null reference stops the chain
            // before isFinishing is called on it.
            if (((Main) context).mainIsRunning.get() != null && !((Main) context).mainIsRunning.get().isFinishing() && !((Activity) context).isFinishing() && !((Main) context).pausado ){
                // isDestroyed exists only from API 17, so older devices rely on the finishing and
                // pause checks alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    if (!((Main) context).isDestroyed())
                    {
                        return true;
                    }
                }
                else
                {
                    return true;
                }
            } else {
                return false;
            }

        } catch (Exception e) {
            return false;
        }
        // Reached only on API 17 and up, when the activity passed every other check but is already
        // destroyed.
        return false;
    }

    /**
     * Swallows whatever dismiss throws, so callers can close a dialog without guarding against a
     * detached window.
     */
    public static void dismissWithTryCatch(Dialog dialog)
    {
        try
        {
            dialog.dismiss();
        }
        catch (Exception e)
        {
            // dismissing a dialog whose window is already gone is harmless
        }
    }

    /**
     * Acts only on a non-null dialog that is showing. A context that is not Main throws at the
     * cast before either branch runs, so nothing is dismissed in that case.
     */
    public static void dismissWithCheck(Dialog dialog, Activity context){
        try {
            if (dialog != null && dialog.isShowing()){
                if (((Main) context).mainIsRunning.get() != null && !((Main) context).mainIsRunning.get().isFinishing() && !context.isFinishing() && !((Main) context).pausado){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    {
                        // Only the destroyed check can fail here, because the outer condition has
                        // already ruled out finishing.
                        if (!context.isFinishing() && !context.isDestroyed())
                        {
                            dismissWithTryCatch(dialog);
                        }
                    }
                    else
                    {
                        if (!context.isFinishing())
                        {
                            dismissWithTryCatch(dialog);
                        }

                    }
                } else {
                    // A paused or finishing activity still gets its dialog closed here, without
                    // the version checks.
                    dismissWithTryCatch(dialog);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows an already built dialog only if the activity passes the same checks as isRunning.
     * Otherwise the call does nothing, and any exception is printed rather than thrown.
     */
    public static void showAlert(AlertDialog dialog, Context context){
        try {
            if (((Main) context).mainIsRunning.get() != null && !((Main) context).mainIsRunning.get().isFinishing() && !((Activity) context).isFinishing() && !((Main) context).pausado){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    if (!((Main) context).isDestroyed())
                    {
                        dialog.show();
                    }

                }
                else
                {
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The builder's show creates and displays a new dialog on each call, so a skipped call creates
     * no dialog at all.
     */
    public static void showAlert(AlertDialog.Builder dialog, Context context){
        try {
            if (((Main) context).mainIsRunning.get() != null && !((Main) context).mainIsRunning.get().isFinishing() && !((Activity) context).isFinishing() && !((Main) context).pausado){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    if (!((Main) context).isDestroyed())
                    {
                        dialog.show();
                    }

                }
                else
                {
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toasts get the same gating, so a toast requested while the activity is paused or finishing
     * is dropped, not queued.
     */
    public static void showAlert(Toast dialog, Context context){
        try {
            if (((Main) context).mainIsRunning.get() != null && !((Main) context).mainIsRunning.get().isFinishing() && !((Activity) context).isFinishing() && !((Main) context).pausado){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    if (!((Main) context).isDestroyed())
                    {
                        dialog.show();
                    }

                }
                else
                {
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showAlert(Snackbar dialog, Context context){
        try {
            if (((Main) context).mainIsRunning.get() != null && !((Main) context).mainIsRunning.get().isFinishing() && !((Activity) context).isFinishing() && !((Main) context).pausado){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    if (!((Main) context).isDestroyed())
                    {
                        dialog.show();
                    }

                }
                else
                {
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes an Activity rather than a Context, so the Main cast is the only cast that can fail.
     */
    public static void showAlert(ProgressDialog dialog, Activity context){
        try {
            if (((Main) context).mainIsRunning.get() != null && !((Main) context).mainIsRunning.get().isFinishing() && !context.isFinishing() && !((Main) context).pausado){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                {
                    if (!((Main) context).isDestroyed())
                    {
                        dialog.show();
                    }

                }
                else
                {
                    dialog.show();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void log(String tag, String message){
    }
}
