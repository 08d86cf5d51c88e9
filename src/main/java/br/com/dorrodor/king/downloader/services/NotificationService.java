/*
 * A started service that, on each start, assembles a list of cards from two cached DAO queries
 * and, between 06:00 and 23:59, posts a custom-layout notification that opens Main with that list.
 * onCreate registers the notification channel, onStartCommand builds the playlist field, and
 * createNotification prepares the RemoteViews and then posts from a background thread after
 * fetching the first card's image. That thread reads the shared playlist and music fields and can
 * still be running after onStartCommand has called stopSelf.
 */
package br.com.dorrodor.king.downloader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class NotificationService extends Service {

    private static final String TAG = "NotificationService";
    /**
     * Opened and closed inside a single onStartCommand call, so it holds no open connection
     * between starts.
     */
    DAO dao;
    NotificationManager nm;
    /**
     * Only an empty default card in the shown code; createNotification reads its small photo
     * whenever the title is not "Playlist do dia.".
     */
    CardWithVersoes music = new CardWithVersoes();

    /**
     * Filled by onStartCommand, then read both by the intent extra and by the notification thread
     * for the first card's image.
     */
    List<CardWithVersoes> playlist = new ArrayList<>();


    @Override
    public void onCreate() {
        AlertUtil.log(TAG, "Service onCreate");
        // The builder in createNotification uses the same "CHANNEL_1" + app name id, so on Android
        // O and later that channel must exist before anything is posted.
        createChannel();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        AlertUtil.log(TAG, "Service onBind");
        // Returning null means clients cannot bind; the service works only through startService.
        return null;
    }

    @Override
    public void onDestroy() {
        AlertUtil.log(TAG, "Service onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            AlertUtil.log(TAG, "startService");
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("HH");
            // "HH" gives the 24-hour hour in the default time zone, for example 07:30 becomes 7
            // and 23:10 becomes 23.
            int hora = Integer.parseInt(sdf.format(d));
            try {
                dao = new DAO(this);
                List<CardWithVersoes> emAlta = dao.getCache("em_alta", false, "");
                List<CardWithVersoes> recomendados = dao.getRecomendado("");
                dao.close();
                AlertUtil.log(TAG, "dataOk");
                // First phase: take up to seven recommended cards. A list of seven or fewer is
                // added whole in one pass; a larger one is sampled at random, and an index is
                // skipped if its card is already present, so 20 recommended cards give 7 distinct
                // picks.
                while(playlist.size()<7){
                    if(recomendados.size()<=7){
                        playlist.addAll(recomendados);
                        break;
                    }
                    int random = new Random().nextInt(recomendados.size());
                    if(!playlist.contains(recomendados.get(random))){
                        playlist.add(recomendados.get(random));
                    }
                }
                // Second phase tops the list up toward 14 from the "em_alta" cache. With 5
                // recommended cards and 30 trending ones, 9 trending cards are drawn; a trending
                // list of 14 or fewer is appended whole, so 7 plus 10 gives 17.
                while(playlist.size()<14){
                    if(emAlta.size()<=14){
                        playlist.addAll(emAlta);
                        break;
                    }
                    int random = new Random().nextInt(emAlta.size());
                    if(!playlist.contains(emAlta.get(random))){
                        playlist.add(emAlta.get(random));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The text below reads the first three cards, so at least three are needed.
            if (playlist.size() > 2 && (hora > 5 && hora <= 23)) {
                AlertUtil.log(TAG, "horaOk");
                Intent i = new Intent(this, Main.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("itemSelect", Constants.PLAYLISTS);
                // The cast holds because the field is created as an ArrayList.
                i.putParcelableArrayListExtra("list",(ArrayList<? extends Parcelable>) playlist);
                createNotification("Playlist do dia.", playlist.get(0).getTitulo() + ", " + playlist.get(1).getTitulo() + ", " + playlist.get(2).getTitulo(), this, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The service stops right away, while the thread started by createNotification keeps
        // running until it posts.
        stopSelf();
        return START_STICKY;
    }

    /**
     * Returns the builder before the image is loaded and before anything is posted; the background
     * thread finishes and posts the notification itself.
     */
    public NotificationCompat.Builder createNotification(final String titulo, final String subTitulo, final Context context, Intent i) {


        AlertUtil.log(TAG, "createNotification");
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_1" + getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.logo_small);
        final RemoteViews[] remoteViews = {new RemoteViews(context.getPackageName(), R.layout.push_notification)};
        remoteViews[0].setTextViewText(R.id.txtTitle, titulo);
        remoteViews[0].setTextViewText(R.id.txtSubTitle, subTitulo);
        // FLAG_UPDATE_CURRENT makes a later call with a matching intent replace the extras, such
        // as the list, in the existing PendingIntent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 12, i, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews[0].setOnClickPendingIntent(R.id.push_notication, pendingIntent);
        // Title and text are left empty because the custom RemoteViews carry the visible content.
        builder.setContentText("");
        builder.setContentTitle("");
        builder.setAutoCancel(true);
        builder.setContent(remoteViews[0]);
        builder.setCustomBigContentView(remoteViews[0]);

        // The image is fetched off the main thread before the notification is posted
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = null;
                    // The playlist title selects the first playlist card's image; any other title
                    // uses the music field.
                    if (!"Playlist do dia.".equals(titulo)) {
                        bitmap = Control.getBitmapFromURL(music.getFotoSmall());
                    } else {
                        bitmap = Control.getBitmapFromURL(playlist.get(0).getFotoSmall());
                    }
                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.playlist);
                    }
                    remoteViews[0].setImageViewBitmap(R.id.ivNotication, bitmap);
                    Notification notification = builder.build();
                    // The pattern waits 150 ms, vibrates for 300 ms, then pauses for 150 ms.
                    notification.vibrate = new long[]{150, 300, 150};
                    // This replaces the big view set through setCustomBigContentView with a
                    // separate layout that shows the same bitmap in two image views.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.push_notification_big);
                        expandedView.setTextViewText(R.id.txtTitle, titulo);
                        expandedView.setTextViewText(R.id.txtSubTitle, subTitulo);
                        expandedView.setImageViewBitmap(R.id.ivNotication, bitmap);
                        expandedView.setImageViewBitmap(R.id.ivBig, bitmap);
                        expandedView.setOnClickPendingIntent(R.id.push_notication, pendingIntent);
                        notification.bigContentView = expandedView;
                    }
                    // A fixed id means each new post replaces the previous one instead of
                    // stacking.
                    nm.notify(3623, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AlertUtil.log(TAG, "Noficatiion");
            }
        }).start();

        return builder;
    }


    /**
     * On O and later this sets up the channel with default importance and with sound, lights and
     * vibration turned off; below O nothing is done.
     */
    public void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel("CHANNEL_1" + getString(R.string.app_name), getString(R.string.app_name) + " channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.app_name) + " service");
            notificationChannel.enableLights(false);
            notificationChannel.setVibrationPattern(null);
            notificationChannel.setSound(null, null);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }


}
