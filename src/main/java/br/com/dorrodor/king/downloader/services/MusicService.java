/*
 * Plays a queue of tracks through ExoPlayer as a foreground media-browser service, and keeps a
 * custom notification and a media session in step with playback. A start intent asks for one of
 * three things: the equalizer sample, a control action (next, previous, play/pause, close) handled
 * by temControlMusic, or a position in the shared music list. For a position, passarMusica
 * resolves the track into a stream link through LinkGenerator, and its callback hands the link to
 * exoplayerCreateMedia, which builds a fresh player. The player's callbacks drive the rest: new
 * tracks lead to prepared (focus, equalizer, history, broadcast), the end of a track leads to
 * completion, and an error triggers one retry at lower quality. Calls, audio focus changes and
 * headphone unplugging pause and resume playback through the shared tavaTocando flag, and clients
 * bind through MyBinder and hear status codes as local broadcasts.
 */
package br.com.dorrodor.king.downloader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.interfaces.LinkMusicListener;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.Link;
import br.com.dorrodor.king.downloader.models.MEqualizer;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.MMediaSessionCompatCallback;
import br.com.dorrodor.king.downloader.utils.conections.LinkGenerator;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.ImageUtil;
import br.com.dorrodor.king.downloader.utils.helper.LockManager;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Audio focus changes and the events of every player built in exoplayerCreateMedia arrive here,
 * because each new player registers this service as its listener.
 */
public class MusicService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener, Player.EventListener {


    /**
     * Set true once a track has been started by onStartCommand or passarMusica, and set false
     * again by onStop.
     */
    boolean executando = false;
    /**
     * Holds the last Link for the current track, written both by escolherLink's return value and
     * by the LinkMusicListener callback.
     */
    public Link link;

    public int audioSessionId;
    /**
     * Holds "title - subtitle" of the track last given to passarMusica, which compares against it
     * so it does not restart a track that is already loaded.
     */
    public String namePlaying = "none";

    /**
     * When true, completion seeks the finished track back to zero instead of advancing.
     */
    public boolean loop = false;
    /**
     * The custom equalizer bound to the player's audio session; unbindCustomEqualizer releases it
     * and sets it to null.
     */
    public Equalizer mEqualizer;
    /**
     * isUsingSystemEqualizer treats a null value here, or a false mEqualizerEnabled, as "the
     * system equalizer is in use".
     */
    private Equalizer.Settings mEqualizerSettings;
    private boolean mEqualizerEnabled;
    /**
     * Cover of the current track; passarMusica clears it for each new track and the loader thread
     * in createNotification fills it.
     */
    private Bitmap iconNotification;
    /**
     * Expanded and collapsed notification layouts, both recreated on every createNotification
     * call.
     */
    RemoteViews remoteViews = null;
    RemoteViews remoteViewsSmall = null;

    Notification notification;


    /**
     * The loader thread reads this field, not a local copy, so it waits on whichever cover load
     * was started most recently.
     */
    com.bumptech.glide.request.FutureTarget<Bitmap> futureTarget;


    /**
     * An ExoPlayer audio session id of 0 means no session yet; equalizer binding is skipped for
     * it.
     */
    private static final int NO_AUDIO_SESSION_ID = 0;

    /**
     * True until the current track's first player error; passarMusica resets it for each new
     * track.
     */
    boolean sendError = true;

    /**
     * Shuffle flag; while it is true, getPosition maps musicPosition through listPAleatorio.
     */
    private boolean aleatorio = false;

    /**
     * Same id for startForeground and every notify call, so each refresh replaces the one ongoing
     * notification.
     */
    private int ID_NOTIFICATION = 7870;


    /**
     * Caller code from the start intent; onPlayerError compares it with Constants.MUS before
     * deleting the decoder.
     */
    public int quemChama;
    /**
     * Index in playing order: a direct index into musicList, or an index into listPAleatorio in
     * shuffle mode. It is -1 until a track is chosen.
     */
    public int musicPosition = -1;
    private List<CardWithVersoes> musicList = new ArrayList<>();
    /**
     * A shuffled permutation of 0..size-1. For three tracks it might be [2, 0, 1]; musicPosition 1
     * then plays track 0.
     */
    private List<Integer> listPAleatorio = new ArrayList<>();
    /**
     * Last volume requested; onCreate restores it from preferences and exoplayerCreateMedia
     * applies it to every new player.
     */
    public float volume = 1;

    public LinkGenerator linkGenerator;

    /**
     * Set when a play/pause action arrives through temControlMusic.
     */
    public boolean notificationChange = false;
    /**
     * Marks that playback was stopped by an interruption (a call or a loss of focus) while
     * playing, so it can resume later. onStart, togglePlayer and the noisy receiver clear it.
     */
    public boolean tavaTocando = false;
    /**
     * Created in onCreate and released in onDestroy; prepared creates it again if it is null.
     */
    private MediaSessionCompat mMediaSessionCompat;


    /**
     * Wi-Fi and CPU locks: acquired in onStart, released on pause, on track change and in
     * onDestroy.
     */
    private LockManager lockManager;
    private CardWithVersoes musicPlaying;
    private NotificationManager mNotificationManager;
    /**
     * Replaced for every media item and null after onStop or onDestroy; most accessors catch the
     * resulting exception and return a default.
     */
    private SimpleExoPlayer player;

    /**
     * The session must exist before createNotification reads its session activity, and on API 26+
     * the channel must exist before startForeground posts the notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();


        // -1 is the "never saved" marker: with no saved value the default of 1 stays, while a
        // saved 0.4 replaces it.
        float v = getSharedPreferences(Constants.APP_PREFERENCE, MODE_PRIVATE).getFloat("volume_W", -1);
        if (v != -1) {
            volume = v;
        }
        initMediaSession();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        createChannel();

        createNotification();
        // No track is chosen yet, so createNotification starts no cover load and the first
        // notification has no title.
        startForeground(ID_NOTIFICATION, notification);

        lockManager = new LockManager(this);

        // The noisy receiver registered here is unregistered in onDestroy.
        initNoisyReceiver();

        callListener();


    }

    /**
     * Set when the close action is handled, just before the service stops itself.
     */
    public boolean close = false;

    /**
     * Registers a call-state listener: ringing or off-hook pauses playback and marks tavaTocando
     * if it was playing, and the return to idle resumes playback only if that mark is set.
     */
    private void callListener() {
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                try {
                    AlertUtil.log("phoneStateListener", state + " - " + incomingNumber);
                    // While ringing, pause always runs; only the resume mark depends on whether
                    // playback was running.
                    if (state == TelephonyManager.CALL_STATE_RINGING) {

                        try {
                            if (isPlaying())
                                tavaTocando = true;
                        } catch (Exception ignored) {
                        }
                        pause();
                    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                        // onStart clears tavaTocando, so one idle event resumes playback at most
                        // once.
                        if (tavaTocando)
                            onStart();
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        if (isPlaying()) {
                            tavaTocando = true;
                            pause();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager t = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // If no telephony service is available, the service runs without call handling.
        if (t != null) {
            t.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        }
    }

    /**
     * The channel id built here must match the one passed to the notification builder in
     * createNotification, or the notification is posted to a channel that does not exist on API
     * 26+. Older versions have no channels, so nothing is created there.
     */
    public void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String name = getString(R.string.app_name);
            String description = getString(R.string.app_name) + " service";
            final String CHANNELID = "CHANNEL_1" + name;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(CHANNELID, name + " channel", importance);
            mChannel.setDescription(description);
            // Sound and vibration are off, so the high importance does not make noise on each
            // refresh of the playback notification.
            mChannel.setVibrationPattern(null);
            mChannel.setSound(null, null);
            mChannel.setLightColor(Color.BLUE);
            mChannel.enableVibration(false);
            mNotificationManager.createNotificationChannel(mChannel);


        }

    }


    /**
     * START_REDELIVER_INTENT makes the system resend the last intent if the process is killed,
     * which replays the same request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {


            // The sample is a raw resource addressed as a URI; exoplayerCreateMedia parses any
            // path that is not an existing file as a URI.
            if (intent.getBooleanExtra("equalizer", false)) {
                exoplayerCreateMedia("android.resource://br.com.dorrodor.king.downloader/" + R.raw.equalizer_sample);
            } else {

                // temControlMusic returns true when it has handled a control extra, so only
                // intents without one select a track.
                if (!temControlMusic(intent)) {
                    // This keeps a reference to the shared list, not a copy, so addMusic, remove
                    // and onDestroy's clear also change StaticValues' list.
                    musicList = StaticValues.getInstance().musics;
                    // Position defaults to 0; an index outside the list throws in get, and the
                    // outer catch ends the request without playing.
                    musicPosition = intent.getIntExtra("position", 0);
                    musicPlaying = musicList.get(musicPosition);
                    String name = musicPlaying.getTitulo() + " - " + musicPlaying.getSubTitulo();

                    AlertUtil.log("onStart", namePlaying + " " + name);
                    quemChama = intent.getIntExtra("quemChama", 0);
                    // Rebuilds the shuffle order if the new list's length differs from the old
                    // permutation.
                    setAleatorio(isAleatorio());

                    // Passing false for naoConfirmarExecucao lets passarMusica skip the restart
                    // when the same title is already loaded; it still stores the new position.
                    passarMusica(musicList, musicPosition, false, false, false);


                    // Hands the intent to the media session; intents that are not media-button
                    // intents are ignored there.
                    MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);

                    executando = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return START_REDELIVER_INTENT;
    }

    /**
     * The extras are checked in the order NEXT, PREVIOUS, PLAYPAUSE, CLOSE, and the first one
     * present wins; only presence matters, not the value.
     */
    public boolean temControlMusic(Intent intent) {
        if (intent.getStringExtra(Constants.NEXT) != null) {
            AlertUtil.log("controlMusic", Constants.NEXT);
            next();
            return true;

        }
        if (intent.getStringExtra(Constants.PREVIOUS) != null) {
            AlertUtil.log("controlMusic", Constants.PREVIOUS);
            previous();
            return true;

        }
        if (intent.getStringExtra(Constants.PLAYPAUSE) != null) {
            AlertUtil.log("controlMusic", Constants.PLAYPAUSE);
            notificationChange = true;
            try {
                togglePlayer();
                // Rebuilding the notification flips the play/pause icon to the new state.
                notifyByType(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;

        }
        if (intent.getStringExtra(Constants.CLOSE) != null) {
            AlertUtil.log("controlMusic", Constants.CLOSE);
            // Close stops and releases the player, removes the foreground notification, stops the
            // service, and then broadcasts code 99, the same code onDestroy sends.
            close = true;
            onStop(true);
            stopForeground(true);
            stopSelf();
            sendPlayerBroadcast(99);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the notification from scratch each time: new layouts and click handlers, an
     * immediate post with the cover at hand, and then a background cover load that posts again.
     */
    public void createNotification() {
        pauseNotShowNotification = false;
        remoteViews = null;
        remoteViewsSmall = null;
        //Build a new notification according to the current state of the MediaPlayer


        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_1" + getString(R.string.app_name))
                .setSmallIcon(R.drawable.logo_small);

        builder.setContentText("");
        builder.setOngoing(true);

        builder.setContentTitle("");
        builder.setSound(null);
        try {
            // If the session cannot be read, the exception is caught and the notification has no
            // content intent.
            builder.setContentIntent(mMediaSessionCompat.getController().getSessionActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        remoteViews = new RemoteViews(getPackageName(), R.layout.music_controls);
        remoteViewsSmall = new RemoteViews(getPackageName(), R.layout.music_controls_small);

        // The small layout is the collapsed view; the large one is put on bigContentView after
        // build.
        builder.setContent(remoteViewsSmall);
        notification = builder.build();
        // Add the play, pause, next and previous controls to the notification.
        notification.bigContentView = remoteViews;

        setClickMusicControl(remoteViews);
        setClickMusicControl(remoteViewsSmall);

        // This posts right away, before the cover load below has finished.
        setImage(iconNotification);

        if (musicPlaying != null) {

            AlertUtil.log("musicService","p0");
            // The dimension resource, converted to whole pixels, is the requested cover size.
            int imagem = (int) getResources().getDimension(R.dimen.sizeImageNotification);

            // The cover is fetched asynchronously. Until it arrives, setImage below shows the
            // previous cover, or the placeholder when iconNotification is null, which passarMusica
            // guarantees for a new track.
            futureTarget = Control.getFotoInServer(musicPlaying.getFoto(), this, imagem);

            // Load the cover off the main thread and refresh the notification when done
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        // get blocks this worker thread until the image loader finishes or fails.
                        iconNotification = futureTarget.get();

                        postImage(iconNotification);
                        AlertUtil.log("imageLoad", "loaded");
                    } catch (Exception e) {
                        // On any failure the placeholder background, decoded at 150 by 150,
                        // replaces the cover.
                        postImage(ImageUtil.setPic(getResources(), R.drawable.background, 150, 150));
                        e.printStackTrace();
                        AlertUtil.log("imageLoad", "failed");
                    }
                }
            };

            new Thread(runnable).start();

        } else {
            AlertUtil.log("musicPlaying", (musicPlaying == null) + "");
        }
    }

    /** setImage on the player's handler, where the player's state can be read. */
    private void postImage(final Bitmap bitmap) {
        // The loader thread never touches the views or the player directly; it hands the bitmap to
        // the player's handler.
        StaticValues.getInstance().getDurationHandler().post(new Runnable() {
            @Override
            public void run() {
                setImage(bitmap);
            }
        });
    }

    /**
     * Applies a cover to the session metadata and both layouts, refreshes the text and play icon,
     * and re-posts. Any exception, such as a null current track, is caught, and nothing is posted.
     */
    public void setImage(Bitmap bitmap) {
        try {
            // A null bitmap, as after passarMusica clears the cover, falls back to the
            // placeholder.
            if (bitmap == null) {
                bitmap = ImageUtil.setPic(getResources(), R.drawable.background, 150, 150);
            }
            updateMediaInfo(bitmap);

            remoteViews.setImageViewBitmap(R.id.ivFoto, bitmap);

            atualizarItens(remoteViews, musicPlaying.getTitulo(), musicPlaying.getSubTitulo());

            if (remoteViewsSmall != null) {
                remoteViewsSmall.setImageViewBitmap(R.id.ivFoto, bitmap);
                atualizarItens(remoteViewsSmall, musicPlaying.getTitulo(), musicPlaying.getSubTitulo());
                setClickMusicControl(remoteViewsSmall);
            }
            // Assigning instead of OR-ing replaces every flag the builder set, including the
            // ongoing flag from setOngoing.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(ID_NOTIFICATION, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void atualizarItens(RemoteViews remoteViews, String titulo, String subTitulo) {
        //mostrar o icone correto da notification

        try {
            // Shows the pause icon while playWhenReady is true and the play icon otherwise,
            // including when there is no player.
            if (isPlaying()) {
                remoteViews.setImageViewResource(R.id.ivPlayPause, R.drawable.ic_pause_circle_filled_white_48dp);
            } else {
                remoteViews.setImageViewResource(R.id.ivPlayPause, R.drawable.ic_play_circle_filled_white_48dp);
            }
        } catch (Exception e) {
            remoteViews.setImageViewResource(R.id.ivPlayPause, R.drawable.ic_play_circle_filled_white_48dp);
        }
        remoteViews.setTextViewText(R.id.txtTitle, titulo);
        remoteViews.setTextViewText(R.id.txtSubTitle, subTitulo);

    }

    public void initEqualize() {

        try {
            // On the first call mEqualizerEnabled is false, so setEqualizerSettings sees a change;
            // with no settings stored yet the system equalizer counts as in use, so
            // updateEqualizerPrefs binds the custom one with levels loaded from the DAO.
            Equalizer.Settings setings = new Equalizer.Settings();
            // Make sure the Equalizer is enabled.
            setEqualizerSettings(true, setings);
            AlertUtil.log("equalizer", player.getAudioSessionId() + "");

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }


    }

    /**
     * Assign the listeners to the click events.
     */
    public void setClickMusicControl(RemoteViews view) {

        // Each button gets a PendingIntent with its own request code, 0 to 5. Intents to the same
        // class differ only in extras, which PendingIntent matching ignores, so a shared code
        // would merge them. Service intents come back through onStartCommand and temControlMusic.
        Intent nextIntent = new Intent(getApplicationContext(), MusicService.class);// Next button intent
        nextIntent.putExtra(Constants.NEXT, Constants.NEXT);


        Intent previousIntent = new Intent(this, MusicService.class);// Previous button intent
        previousIntent.putExtra(Constants.PREVIOUS, Constants.PREVIOUS);


        Intent playButtonIntent = new Intent(this, MusicService.class); //Play/pause button intent
        playButtonIntent.putExtra(Constants.PLAYPAUSE, Constants.PLAYPAUSE);

        Intent shareIntent = new Intent(this, Main.class); //Share button intent
        shareIntent.putExtra(Constants.SHARE, Constants.SHARE);
        shareIntent.putExtra("bindService", 0);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        //Close button
        Intent closeIntent = new Intent(this, MusicService.class);
        closeIntent.putExtra(Constants.CLOSE, Constants.CLOSE);

//Open application button
        Intent openAPPIntent = new Intent(this, Main.class);
        openAPPIntent.setAction(Intent.ACTION_MAIN);
        openAPPIntent.putExtra("bindService", 0);
        openAPPIntent.putExtra("clickNotification", 0);
        openAPPIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists.
        PendingIntent pDelete = PendingIntent.getService(getApplicationContext(), 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pPrevious = PendingIntent.getService(getApplicationContext(), 1, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pPlay = PendingIntent.getService(getApplicationContext(), 2, playButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pShare = PendingIntent.getActivity(getApplicationContext(), 3, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pOpen = PendingIntent.getActivity(getApplicationContext(), 4, openAPPIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pNext = PendingIntent.getService(getApplicationContext(), 5, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.ivClose, pDelete);
        view.setOnClickPendingIntent(R.id.ivPrevious, pPrevious);

        // Tapping the control area outside the buttons opens Main.
        view.setOnClickPendingIntent(R.id.llControlPlayer, pOpen);


        view.setOnClickPendingIntent(R.id.ivPlayPause, pPlay);
        try {
            view.setOnClickPendingIntent(R.id.ivShare, pShare);
        } catch (Exception ignored) {
        }
        view.setOnClickPendingIntent(R.id.ivNext, pNext);
    }


    /**
     * Set by onPause after its redraw and reset by each createNotification.
     */
    public boolean pauseNotShowNotification = false;


    private void sendPlayerBroadcast(int i) {
        // Local broadcast with an action name built from a fixed prefix and the app name, plus an
        // int "action" extra; only receivers registered with LocalBroadcastManager in this process
        // get it.
        Intent intent = new Intent("mFSr" + getString(R.string.app_name));
        intent.putExtra("action", i);

        android.support.v4.content.LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(intent);
    }

    /**
     * Switches to a track and starts resolving its link. naoConfirmarExecucao forces the restart
     * even for the same title and keeps musicPosition as the caller left it; next and previous
     * have already moved it. When the title is unchanged and the restart is not forced, it only
     * broadcasts EM_REPRODUCAO if enviarBroadcast is set.
     */
    public void passarMusica(final List<CardWithVersoes> musicList, final int position, boolean naoConfirmarExecucao, boolean isFileMedia, boolean enviarBroadcast) {

        // Cleared so that createNotification shows the placeholder, not the previous track's
        // cover.
        iconNotification = null;
        setAleatorio(isAleatorio());
        // In shuffle mode position is the mapped index from getPosition, so musicPosition must not
        // take it; it stays the playing-order index.
        if (!naoConfirmarExecucao)
            musicPosition = position;
        this.musicList = musicList;
        this.musicPlaying = musicList.get(position);
        String name = musicPlaying.getTitulo() + " - " + musicPlaying.getSubTitulo();
        AlertUtil.log("onStart", "parcingData ok");

        // For example, starting "A - B" again at the same position through onStartCommand finds
        // the names equal and restarts nothing.
        if (naoConfirmarExecucao || !name.equals(namePlaying)) {
            namePlaying = name;

            createNotification();
            if (lockManager != null) {
                lockManager.releaseWifiAndCpu();
            }
            // Cancels the earlier track's link request if it is still in flight, so its response
            // cannot start a stale player.
            Control.cancelCallWithTag(StaticValues.getInstance().getOkHttpClient(), Constants.REQUEST_PLAYER + "");
            // Stays false until prepared runs for the new player.
            prepared = false;
            // a new track may ask for a new link once, after its first error
            sendError = true;
            try {
                sendPlayerBroadcast(Constants.PASSARMUSICA);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {


                // One generator is made and reused; its tag lets the cancel call above find its
                // requests.
                if (linkGenerator == null) {
                    linkGenerator = new LinkGenerator(this);
                    linkGenerator.tagRequest = Constants.REQUEST_PLAYER;
                }
                linkGenerator.tipo = 1;

                linkGenerator.setCard(musicPlaying);

                // A new listener is set for each track; it captures this call's list and position.
                linkGenerator.setLinkMusicListener(new LinkMusicListener() {
                    @Override
                    public void onComplete(Link link) {
                        try {
                            MusicService.this.link = link;
                            sendPlayerBroadcast(Constants.LINK_DOWNLOAD);

                            if (musicPlaying != null) {
                                // Picks an audio URL from link.links by the configured stream
                                // quality, which onPlayerError may have lowered to 128.
                                musicPlaying.setLink(Control.getLinkAudio(link.links, StaticValues.getInstance().getConfiguracao(MusicService.this).qualidadeStream, MusicService.this));
                            }

                            try {
                                // Writes the updated card back; if the list has shrunk since the
                                // request, the index error is only logged.
                                musicList.set(position, musicPlaying);
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                            namePlaying = musicPlaying.getTitulo() + " - " + musicPlaying.getSubTitulo();
                            // If no URL was chosen, getLink gives null and exoplayerCreateMedia
                            // calls passarMusica again for the current position.
                            exoplayerCreateMedia(musicPlaying.getLink());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(int i) {
                        // Errors from the generator are forwarded to clients as their own
                        // broadcast code.
                        sendPlayerBroadcast(i);
                    }

                });

                // The media is created asynchronously in onComplete. The value returned here is
                // only stored in link.
                link = linkGenerator.escolherLink();
            } catch (Exception e) {
                e.printStackTrace();

            }
            executando = true;
        } else if (enviarBroadcast)
            sendPlayerBroadcast(Constants.EM_REPRODUCAO);
    }

    /**
     * When recarregar is true, the current link is also reloaded into a new player; otherwise only
     * the notification is redrawn.
     */
    public void notifyByType(boolean recarregar) {
        try {
            createNotification();
            if (recarregar)
                exoplayerCreateMedia(musicPlaying.getLink());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void previous() {
        AlertUtil.log("passarMusica", "previous()");
        // Wraps from the first entry to the last: with 5 tracks, position 0 becomes 4. In shuffle
        // mode this walks the shuffled order.
        musicPosition--;
        if (musicPosition < 0)
            musicPosition = musicList.size() - 1;
        passarMusica(musicList, getPosition(), true, false, true);
    }

    public void next() {
        AlertUtil.log("passarMusica", "next()");

        // Wraps at the end: with 5 tracks, position 4 becomes 5, get throws, and playback goes
        // back to 0.
        musicPosition++;
        try {
            musicList.get(musicPosition);
        } catch (IndexOutOfBoundsException e) {
            musicPosition = 0;
        }
        passarMusica(musicList, getPosition(), true, false, true);

    }

    public int getPosition() {
        // The permutation is rebuilt first if the list length changed, so the lookup matches the
        // current list.
        setAleatorio(isAleatorio());
        if (aleatorio)
            return listPAleatorio.get(musicPosition);
        return musicPosition;
    }

    public void onStop(boolean isStop) {
        // Afterwards the player is null and accessors return their defaults; only
        // exoplayerCreateMedia makes a new player.
        try {
            player.stop();
            player.release();
            player = null;
            executando = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void seekTo(int millis) {
        try {
            // Without a player the seek is silently ignored.
            player.seekTo(millis);
        } catch (Exception e) {
        }
    }

    public void togglePlayer() {
        try {
            if (isPlaying()) {
                // A user pause clears the interruption mark, so a call ending or focus coming back
                // will not resume playback.
                tavaTocando = false;
                onPause(false);
            } else {
                onStart();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        try {
            // Reports playWhenReady, which is also true while buffering; it is false when there is
            // no player.
            return player.getPlayWhenReady();
        } catch (Exception e) {
            return false;
        }
    }

    public int getDuration() {
        try {
            // The long from ExoPlayer is narrowed to int milliseconds, which covers about 24 days;
            // without a player the result is 0.
            return (int) player.getDuration();
        } catch (Exception e) {

        }
        return 0;
    }

    public int getCurrentPosition() {
        try {
            return (int) player.getCurrentPosition();
        } catch (Exception e) {

        }
        return 0;
    }

    public void onPause(boolean enviarBroadcast) {
        try {
            // Unlike pause, this user pause does not update the session's playback state.
            createNotification();

            pauseNotShowNotification = true;
            player.setPlayWhenReady(false);
            lockManager.releaseWifiAndCpu();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resuming clears tavaTocando first so an interruption handler does not resume a second time.
     */
    public void onStart() {
        try {
            tavaTocando = false;
            player.setPlayWhenReady(true);
            lockManager.acquireWifiAndCpu();
            mMediaSessionCompat.setActive(true);

            setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);

            notifyByType(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the pause used for interruptions. It keeps tavaTocando as the caller set it.
     */
    public void pause() {
        try {
            player.setPlayWhenReady(false);
            lockManager.releaseWifiAndCpu();

            if (musicPlaying != null) {
                notifyByType(false);
                setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown releases locks, the equalizer, focus, the receiver, the session, pending link
        // requests, the queue and the player, and then drops foreground status.
        super.onDestroy();
        if (lockManager != null) {
            lockManager.releaseWifiAndCpu();
        }
        AlertUtil.log("serviceDestroy", "onServiceConnected");
        unbindCustomEqualizer();

        sendPlayerBroadcast(99);
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.abandonAudioFocus(this);

        unregisterReceiver(mNoisyReceiver);

        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.setActive(false);
            mMediaSessionCompat.release();
            mMediaSessionCompat = null;
        }


        NotificationManagerCompat.from(this).cancel(1);
        try {
            Control.cancelCallWithTag(StaticValues.getInstance().getOkHttpClient(), Constants.REQUEST_PLAYER + "");
        } catch (Exception e) {

        }
        try {
            // Both lists are cleared; when musicList is the shared StaticValues list, the second
            // clear finds it already empty.
            StaticValues.getInstance().musics.clear();
            if (musicList != null)
                musicList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (player != null) {
                player.release();
                player = null;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        lockManager = null;
        musicPlaying = null;
        musicList = null;

        // Removes the foreground notification together with the foreground status.
        stopForeground(true);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new MyBinder, which gives the client this same service instance.
        return new MyBinder();
    }

    public void completion() {
        try {
            // A loop seek keeps playWhenReady as it is, so the ended track plays again; otherwise
            // next advances and restarts.
            if (isLoop()) {
                player.seekTo(0);
            } else {
                next();
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }


    /**
     * Called from onTracksChanged, so it can run more than once per player. Each run requests
     * focus, applies the equalizer, writes a history row, broadcasts PREPARED, redraws and
     * reapplies the volume.
     */
    public void prepared() {
        try {

            if (mMediaSessionCompat == null) {
                initMediaSession();
            }
            // Focus is requested for every prepared track; the result is not checked.
            successfullyRetrievedAudioFocus();

            initEqualize();
            AlertUtil.log("erroteste", "onstart");

            try {
                DAO dao = new DAO(this);
                // The history entry stores the current epoch milliseconds as a string.
                dao.insertMusicHistorico(musicPlaying, new Date().getTime() + "");
                dao.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            prepared = true;
            sendPlayerBroadcast(Constants.PREPARED);
            notifyByType(false);

            // Reapplies the stored volume, which also undoes a duck to volume / 12.
            setVolume(volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False from the moment passarMusica starts a new track until prepared runs.
     */
    boolean prepared = false;

    public boolean isPrepared() {
        return prepared;
    }

    public int getMusicPosition() {
        return musicPosition;
    }

    public void exoplayerCreateMedia(String path) {
        // A null path means no URL was found, so the current track is resolved again with a forced
        // restart.
        if (path == null) {
            passarMusica(musicList, getPosition(), true, false, true);
        } else {
            try {
                AlertUtil.log("exoplayerCreateMedia", path);

                if (player != null) {
                    // The previous player is released before a new one is built, so at most one
                    // player is alive.
                    player.release();
                    player = null;

                }

                // Two meters are made: this one goes to the player, and the next one to the data
                // source factory.
                BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
                ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();

                TrackSelector trackSelector = new DefaultTrackSelector(this, videoTrackSelectionFactory);


                DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "mediaPlayerSample"), defaultBandwidthMeter);


                // Local files are played from disk, anything else is treated as a URL
                File fileLocal = new File(path);
                // A path that exists on disk becomes a file URI; anything else, such as the
                // android.resource sample, is parsed as a URI.
                Uri videoURI = null;
                if (fileLocal.exists())
                    videoURI = Uri.fromFile(fileLocal);
                else
                    videoURI = Uri.parse(path);


                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                // The player built next runs on the duration handler's looper, so its callbacks,
                // including this service's listener methods, arrive on that thread.
                MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(videoURI));

                // Create the player
                player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).setLooper(StaticValues.getInstance().getDurationHandler().getLooper()).build();

                // Prepare the player with the source.
                // Set the Player.EventListener to this service.
                player.setVolume(volume);
                // The listener must be created after player is assigned, because its field
                // initializer reads player's audio session id.
                player.addAnalyticsListener(new EqualizerEventListener());
                player.addListener(this);

                player.prepare(mediaSource);

                // Playback starts on its own as soon as the source is ready.
                player.setPlayWhenReady(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    /**
     * Percentage of the media buffered, from 0 to 100 as ExoPlayer reports it.
     */
    public int getBuffered() {
        return player.getBufferedPercentage();
    }

    public CardWithVersoes getMusicPlaying() {
        return musicPlaying;
    }

    /**
     * Returns the live list, so callers' changes affect the queue.
     */
    public List<CardWithVersoes> getMusicList() {
        return musicList;
    }

    public boolean isAleatorio() {
        return aleatorio;
    }

    public void setAleatorio(boolean aleatorio) {
        if (aleatorio) {
            // The permutation is rebuilt only when the lengths differ, so repeated calls keep one
            // order; a list with new contents but the same length keeps the old order. Turning
            // shuffle off discards it.
            if (musicList.size() != listPAleatorio.size()) {
                listPAleatorio.clear();
                for (int i = 0; i < musicList.size(); i++) {
                    listPAleatorio.add(i);
                }
                Collections.shuffle(listPAleatorio);

            }
        } else {
            listPAleatorio.clear();
        }
        this.aleatorio = aleatorio;

    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Only this app's own package gets a root; any other client gets null, which refuses the
        // connection.
        if (TextUtils.equals(clientPackageName, getPackageName())) {
            return new BrowserRoot(getString(R.string.app_name), null);
        }
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Every request for children is answered with null, so no browsable items are exposed.
        result.sendResult(null);
    }

    private void initMediaSession() {


        // The media-button receiver component lets the session receive hardware button intents.
        ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
        mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "" + getString(R.string.app_name), mediaButtonReceiver, null);

        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSessionCompat.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SEEK_TO)
                        .setState(isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 0, 0)
                        .build());


        // Transport controls from the session are routed to this service through the callback.
        mMediaSessionCompat.setCallback(new MMediaSessionCompatCallback(this));

        // Registers the session token with the browser service so connected clients can reach the
        // session.
        setSessionToken(mMediaSessionCompat.getSessionToken());

        mMediaSessionCompat.setActive(true);
    }

    public void updateMediaInfo(Bitmap bitmap) {
        if (getMusicPlaying() != null) {
            String albumName = getMusicPlaying().albumName;
            // Falls back to the platform's "unknown" string when the card has no album name.
            if (albumName == null) albumName = getString(android.R.string.unknownName);

            mMediaSessionCompat.setMetadata(
                    new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getMusicPlaying().getSubTitulo())
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumName)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getMusicPlaying().getTitulo())
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)
                            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                            .build());
        }
    }

    /**
     * On headphone unplug, playback pauses and the interruption mark is cleared, so no later event
     * resumes it.
     */
    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPlaying()) {
                tavaTocando = false;
                pause();
            }
        }
    };

    private void initNoisyReceiver() {
        //Handles headphones coming unplugged. cannot be done through a manifest receiver
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered at runtime because this broadcast cannot be received through the manifest.
        registerReceiver(mNoisyReceiver, filter);
    }

    /**
     * Focus is requested for the music stream. The result is returned, but playback proceeds
     * either way.
     */
    public boolean successfullyRetrievedAudioFocus() {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int result = audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        AlertUtil.log("onAudioFocusChange", focusChange + "");
        // Loss cases return early, so the resume check at the bottom runs only for the two gain
        // cases.
        switch (focusChange) {
            case
                    AudioManager.AUDIOFOCUS_GAIN:
                break;
            case
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                setVolume(volume);
                break;
            // pause leaves tavaTocando alone, so setting it after pause keeps the mark for the
            // later gain.
            case
                    AudioManager.AUDIOFOCUS_LOSS:
                if (isPlaying()) {
                    pause();
                    tavaTocando = true;
                }
                return;
            case
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    pause();
                    tavaTocando = true;
                }
                return;
            // Ducking lowers only the player: with volume 0.6 the player plays at 0.05, and the
            // field stays 0.6 so it can be restored.
            case
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) {
                    if (isPlaying())
                        tavaTocando = true;
                    player.setVolume(volume / 12);
                }
                return;
            default:
                return;
        }
        // On gain, playback resumes only if an interruption marked it and it is not already
        // playing; the volume is then restored from the field.
        if (tavaTocando && !isPlaying()) {
            onStart();
        }
        setVolume(volume);
    }

    public void setVolume(float volume) {
        try {
            // The field is stored before the player call, so a value set while there is no player
            // still reaches the next player.
            this.volume = volume;
            player.setVolume(volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the playback state according to the state passed in.
     *
     * @param state PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_PAUSED, etc
     */
    private void setMediaPlaybackState(int state) {


        // The position and speed are always reported as 0; only the state and the allowed actions
        // change.
        mMediaSessionCompat.setPlaybackState(
                new PlaybackStateCompat.Builder()
                        .setActions(PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SEEK_TO)
                        .setState(state, 0, 0)
                        .build()
        );
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        AlertUtil.log("onLoadingChanged", "onLoadingChanged" + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        AlertUtil.log("onLoadingChanged", "onPlayerStateChanged = " + playbackState + " - " + playWhenReady);
        // ExoPlayer states map to broadcast codes: ended calls completion, idle and buffering
        // report paused, and ready reports playing whatever playWhenReady is.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            completion();
        } else if (playbackState == ExoPlayer.STATE_IDLE) {
            sendPlayerBroadcast(PlaybackStateCompat.STATE_PAUSED);
        } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
            sendPlayerBroadcast(PlaybackStateCompat.STATE_PAUSED);
        } else if (playbackState == ExoPlayer.STATE_READY) {
            sendPlayerBroadcast(PlaybackStateCompat.STATE_PLAYING);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        AlertUtil.log("onLoadingChanged", "repeatMode = " + repeatMode);
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        AlertUtil.log("onLoadingChanged", "onTracksChanged");
        // Track changes are the signal this service uses to call prepared.
        prepared();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        error.printStackTrace();
        // The stream quality is lowered to 128 and a new link asked only on a track's first error.
        // Starting a track resets sendError, so repeated errors neither rewrite the setting nor
        // ask for links without end.
        boolean primeiroErro = sendError;
        if (sendError) {
            sendError = false;
            StaticValues.getInstance().getConfiguracao(this).qualidadeStream = 128;
        }
        switch (error.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                try {
                    // For the source type, when the service was started with Constants.MUS as
                    // caller, the decoder is deleted before the link is asked for again; the
                    // generator's listener from passarMusica then builds a new player.
                    if (quemChama == Constants.MUS) {
                        SDCardUtil.deleteDecoder(this);
                    }
                    if (primeiroErro)
                        linkGenerator.escolherLink();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("onPlayerError", "TYPE_SOURCE: " + error.getSourceException().getMessage());
                break;

            case ExoPlaybackException.TYPE_RENDERER:
                Log.e("onPlayerError", "TYPE_RENDERER: " + error.getRendererException().getMessage());
                break;

            case ExoPlaybackException.TYPE_UNEXPECTED:
                Log.e("onPlayerError", "TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                break;
        }
    }

    /**
     * Every discontinuity, such as a seek, is broadcast as the paused code.
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        sendPlayerBroadcast(PlaybackStateCompat.STATE_PAUSED);
        AlertUtil.log("onLoadingChanged", "" + reason);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        AlertUtil.log("onLoadingChanged", "onPlaybackParametersChanged");


    }

    @Override
    public void onSeekProcessed() {

    }


    private void updateEqualizerPrefs(boolean enabled, boolean wasSystemEQ) {
        int audioSessionId = player.getAudioSessionId();
        // With no session yet, nothing is bound; EqualizerEventListener binds once a real id
        // arrives.
        if (audioSessionId == NO_AUDIO_SESSION_ID) {
            return;
        }

        // If the system EQ was in use, or no custom equalizer exists yet, switch to the custom one.
        if (enabled) {
            // Enabled with the system equalizer active or no custom one: switch to custom. Enabled
            // with a custom one: only reapply the settings. Disabled after custom: go back to the
            // system equalizer. Disabled after system: nothing to do.
            if (wasSystemEQ || mEqualizer == null) {
                unbindSystemEqualizer(audioSessionId);
                bindCustomEqualizer(audioSessionId);
            } else {
                mEqualizer.setProperties(mEqualizerSettings);
            }
        } else {
            if (!wasSystemEQ) {
                unbindCustomEqualizer();
                bindSystemEqualizer(audioSessionId);
            }
        }
    }

    /**
     * The list length changes, so the next setAleatorio call rebuilds the shuffle order.
     */
    public void addMusic(CardWithVersoes music, int position) {
        musicList.add(position, music);
    }

    public void remove(int position) {
        musicList.remove(position);
    }

    public void setEqualizerSettings(boolean enabled, Equalizer.Settings settings) {
        // Only a disabled-to-disabled call is a no-op: (false, false) gives false, (false, true)
        // gives true, and any call while already enabled gives true.
        boolean prefsChanged = (mEqualizerEnabled != enabled) || mEqualizerEnabled;
        // Read before the fields change, so it describes the equalizer as it was before this call.
        boolean wasSystemEQ = isUsingSystemEqualizer();

        mEqualizerEnabled = enabled;
        mEqualizerSettings = settings;

        if (prefsChanged) {
            updateEqualizerPrefs(enabled, wasSystemEQ);
        }
    }

    /**
     * Detaches whichever equalizer isUsingSystemEqualizer says is active; onBindEqualizer below
     * attaches by the same rule.
     */
    private void onUnbindEqualizer(int audioSessionId) {
        if (isUsingSystemEqualizer()) {
            unbindSystemEqualizer(audioSessionId);
        } else {
            unbindCustomEqualizer();
        }
    }


    /**
     * Before any settings exist, the system equalizer counts as in use.
     */
    private boolean isUsingSystemEqualizer() {
        return mEqualizerSettings == null || !mEqualizerEnabled;
    }

    /**
     * Tells the platform's audio-effect panels that this session is closed; bindSystemEqualizer
     * sends the matching open broadcast.
     */
    private void unbindSystemEqualizer(int audioSessionId) {
        Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        sendBroadcast(intent);
    }

    private void unbindCustomEqualizer() {
        if (mEqualizer != null) {
            try {
                // A failure to disable is ignored so that release still runs.
                mEqualizer.setEnabled(false);
            } catch (Exception ignored) {

            }
            mEqualizer.release();
            mEqualizer = null;
        }
    }

    private void onBindEqualizer(int audioSessionId) {
        if (isUsingSystemEqualizer()) {
            bindSystemEqualizer(audioSessionId);
        } else {
            bindCustomEqualizer(audioSessionId);
        }
    }

    private void bindSystemEqualizer(int audioSessionId) {
        Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
        sendBroadcast(intent);
    }

    private void bindCustomEqualizer(int audioSessionId) {
        try {
            // Only one custom equalizer exists at a time; a second bind while one exists does
            // nothing.
            if (mEqualizer == null) {
                this.audioSessionId = audioSessionId;
                // Priority 0 on the player's audio session; the id is also kept in the public
                // field.
                mEqualizer = new Equalizer(0, audioSessionId);


                mEqualizer.setEnabled(true);
                DAO dao = new DAO(this);
                MEqualizer equalizerSettings = dao.equalizerSettings();
                dao.close();
                mEqualizerSettings = mEqualizer.getProperties();
                // The saved preset and band levels from the DAO overlay the engine's current
                // properties.
                mEqualizerSettings.curPreset = (short) equalizerSettings.mCurPreset;


                // Saved levels are used only when the array is non-empty; otherwise the engine's
                // own levels stay.
                short[] bandLevels = Control.intArrayToShortArray(equalizerSettings.mBandLevels);
                if (bandLevels != null && bandLevels.length > 0)
                    mEqualizerSettings.bandLevels = bandLevels;

                mEqualizer.setProperties(mEqualizerSettings);
                // This nests back into updateEqualizerPrefs, which, with mEqualizer now set, only
                // reapplies the properties, so it does not loop.
                setEqualizerSettings(true, mEqualizer.getProperties());

            }
        } catch (Exception e) {
            e.printStackTrace();
            try {

                // If nothing was built before the failure, a second equalizer is created with
                // fixed arguments; if the failure came after construction, the one already created
                // is kept.
                if (mEqualizer == null) {
                    mEqualizer = new Equalizer(0, 1);

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }


    /**
     * Attaches the equalizer when the renderer reports a real audio session id. It remembers the
     * last id, starting from the new player's own, so that disabling the renderer or releasing the
     * player can detach from the same session.
     */
    private class EqualizerEventListener implements AnalyticsListener {

        /**
         * Read once, when exoplayerCreateMedia constructs this listener for the new player.
         */
        private int lastAudioSessionId = player.getAudioSessionId();

        @Override
        public void onAudioEnabled(EventTime eventTime, DecoderCounters counters) {
        }

        @Override
        public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
            // An id of 0 is ignored, so a later disable still detaches from the last real session.
            if (audioSessionId != NO_AUDIO_SESSION_ID) {
                onBindEqualizer(audioSessionId);
                lastAudioSessionId = audioSessionId;
            }
        }

        @Override
        public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        }

        @Override
        public void onAudioInputFormatChanged(EventTime eventTime, Format format) {
        }

        @Override
        public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        }

        /**
         * counters is not read, which lets onPlayerReleased pass null.
         */
        @Override
        public void onAudioDisabled(EventTime eventTime, DecoderCounters counters) {
            if (lastAudioSessionId != NO_AUDIO_SESSION_ID) {
                MusicService.this.onUnbindEqualizer(lastAudioSessionId);
            }
        }

        /**
         * Releasing the player detaches the equalizer the same way a disabled renderer does.
         */
        @Override
        public void onPlayerReleased(EventTime eventTime) {
            onAudioDisabled(eventTime, null);
        }
    }


    /**
     * The direct reference works only for clients in the same process.
     */
    public class MyBinder extends Binder {
        public MusicService getService() {
            // Return this instance so clients can call public methods
            return MusicService.this;
        }
    }

    /**
     * Toggles play/pause on the down event of any media button, whatever key it is; up events are
     * ignored, so one press toggles once.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            AlertUtil.log("ACTION_DOWN", action + "");
            // Intents with any other action are ignored.
            if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                return;
            }

            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            final int keyAction = event.getAction();

            if (keyAction == KeyEvent.ACTION_DOWN) {
                try {
                    togglePlayer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
    }

}
