/*
 * Keeps a service alive for a limited time while it listens for package install broadcasts. On
 * creation it registers a BcAppInstaall receiver for the package-added and install-package
 * actions. On Android O and later it first creates the channel and posts a foreground
 * notification, whose action sends a "cancel" extra back to onStartCommand, which then stops the
 * service. A handler runnable ticks once a minute and stops the service after a fixed number of
 * ticks. onDestroy unregisters the receiver and removes the pending tick, and binding returns a
 * binder that hands out the service instance.
 */
package br.com.dorrodor.king.downloader.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.broadcast.BcAppInstaall;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

public class AppIstallService extends Service {

    /**
     * Created in onCreate and cleared in onDestroy; the tick runnable reschedules itself through
     * it.
     */
    Handler handler;
    private BcAppInstaall broadcast;
    /**
     * Counts one-minute ticks, starting from 1.
     */
    int count = 1;
    private Runnable sleeping = new Runnable() {
        @Override
        public void run() {
            AlertUtil.log("ACTION_PACKAGE_ADDED","sleep");
            // The limit is 180. The first run comes sixty seconds after onCreate with count 1, so
            // the 180th run, about 180 minutes in, calls stopSelf instead of rescheduling.
            if(count>= 3*30*2)
            {
                AlertUtil.log("ACTION_PACKAGE_ADDED","stop");
                stopSelf();
            }else
            {
                count++;
                sleep();
            }
        }
    };


    @Override
    public void onCreate() {
        AlertUtil.log("ACTION_PACKAGE_ADDED","onCreate");
        // Before O only the receiver and the timer run. From O on, the channel must exist before
        // startForeground posts the notification on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
            startForeground(63521, createNotification(getString(R.string.esperando_install)).build());
        }
        registerInstallReceiver();

        // count is reset and the handler is created before the first tick is scheduled, because
        // sleep() posts through handler.
        handler = new Handler();
        count = 1;
        sleep();
    }

    public void createChannel()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // This id must match the one the builder uses in createNotification, or the
            // notification has no channel to post on.
            String channelId = "CHANNEL_1" + getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.app_name) + " channel", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(getString(R.string.app_name) + " service");
            mChannel.enableLights(false);
            mChannel.setVibrationPattern(null);
            mChannel.setSound(null, null);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    public NotificationCompat.Builder createNotification(String text)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_1" + getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.logo_small);
        builder.setContentText("");
        builder.setSound(null);
        // Ongoing keeps the user from swiping the notification away, so the cancel action is the
        // way to end it.
        builder.setOngoing(true);
        builder.setContentTitle(text);

        // The cancel action is delivered back to this service's onStartCommand
        Intent intent = new Intent(this, AppIstallService.class);
        intent.putExtra("cancel", "cancel");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // refreshes its extras.
        PendingIntent contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_delete_forever_white_24dp,getString(R.string.cancelar),contentIntent);
        builder.setAutoCancel(true);
        return builder;
    }

    private void sleep()
    {
        // One tick every 60,000 ms.
        handler.postDelayed(sleeping,1000*60);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(intent != null)
        {
            if( intent.getStringExtra("cancel") != null)
            {
                stopSelf();
            }
        }
        // If the process is killed, the last delivered intent is given back after the restart.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public AppIstallService getService() {
            return AppIstallService.this;
        }
    }

    @Override
    public void onDestroy(){

        AlertUtil.log("ACTION_PACKAGE_ADDED", "onDestroy");
        // broadcast is assigned only in registerInstallReceiver, which onCreate always calls, so
        // it is registered here.
        unregisterReceiver(broadcast);
        broadcast = null;
        // Removing the pending tick keeps the runnable from running or calling stopSelf on a
        // destroyed service.
        if(handler != null)
            handler.removeCallbacks(sleeping);
        handler = null;
    }

    private void registerInstallReceiver() {
        IntentFilter installFilter = new IntentFilter();
        installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addAction(Intent.ACTION_INSTALL_PACKAGE);
        // With the package data scheme, the filter matches these actions only when their data is a
        // package: URI.
        installFilter.addDataScheme("package");
        broadcast = new BcAppInstaall();
        registerReceiver(broadcast, installFilter);
        AlertUtil.log("ACTION_PACKAGE_ADDED", "registerReceiver");
    }
}
