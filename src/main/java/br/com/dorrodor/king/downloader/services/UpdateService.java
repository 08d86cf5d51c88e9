/*
 * Downloads an APK of the app, checks that its signature matches the installed package, and then
 * either posts a notification that opens the installer or starts the installer directly.
 * onStartCommand copies intent extras into fields and calls startDownload. startDownload stores
 * the version, and initDownload then either reuses a finished file, starts MyFileDownload on a new
 * thread, or, when update is false, runs verificarAtualizacao. That check compares remote versions
 * on a background thread and calls startDownload again. The fileListener callbacks record progress
 * in the "apk_state" preference and end in terminou, which is also reached directly for a cached
 * file.
 */
package br.com.dorrodor.king.downloader.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.interfaces.FileListener;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.MyFileDownload;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.conections.HttpConnections;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.io.File;
import java.util.Arrays;

public class UpdateService extends Service {

    private static final String TAG = "NotificationService";
    NotificationManager notificationManager;
    private MyFileDownload myFileDownload;
    /**
     * Every notice from this service shares this id, so progress, error and install notifications
     * replace one another.
     */
    private int idNotification = 994;
    public CardWithVersoes card;
    public String path, url;
    NotificationCompat.Builder builder;
    public boolean cancelar = false;
    /**
     * Defaults to -1 and becomes part of the file name, so version 42 is saved as
     * whatlisten42.apk; verificarAtualizacao can overwrite it.
     */
    int version = -1;
    /**
     * Chooses between downloading in initDownload and running the remote version check.
     */
    private boolean update = false;
    /**
     * Chooses whether terminou posts a notification or opens the installer at once.
     */
    private boolean notify = true;
    private boolean isTeste = false;

    @Override
    public void onCreate() {
        AlertUtil.log(TAG, "Service onCreate");
        createChannel();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        AlertUtil.log(TAG, "Service onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        AlertUtil.log(TAG, "Service onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            notify = intent.getBooleanExtra("notify", true);
            isTeste = intent.getBooleanExtra("teste", false);
            update = intent.getBooleanExtra("update", false);
            version = intent.getIntExtra("version", -1);
            // Every start downloads directly, so verificarAtualizacao is reached only when the
            // "update" extra is false.
            if (isTeste) {
                // The "teste" extra chooses between the test and release download links.
                startDownload("https://drive.google.com/uc?id=TEST_APK_FILE_ID&export=download");
            } else {
                startDownload("https://drive.google.com/uc?id=RELEASE_APK_FILE_ID&export=download");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the system kills the service, it restarts it with the last intent, so the extras
        // above are read again.
        return START_REDELIVER_INTENT;
    }

    private void initDownload(String url) {
        if (update) {
            // Creates the target directory under the configured download path before any file
            // check or download.
            path = StaticValues.getInstance().getConfiguracao(this).path_download + "/whatlisten/apk";
            if (!new File(path).exists()) {
                new File(path).mkdirs();
            }
            SharedPreferences myPreferences
                    = getSharedPreferences(Constants.APP_PREFERENCE, MODE_PRIVATE);
            // Returns -1 when no download has ever recorded a state.
            int state_download = myPreferences.getInt("apk_state", -1);
            File file = new File(path + "/whatlisten" + version + ".apk");
            // A file left complete by an earlier run (state 1) goes straight to terminou without
            // network access; for example, version 42 with whatlisten42.apk present and state 1
            // prompts an install immediately.
            if (file.exists() && state_download == 1) {
                terminou(notify, path + "/whatlisten" + version + ".apk");
            } else {
                // Only a file from a failed run is deleted here; with state 0 or -1 the existing
                // file is left in place and a new download starts.
                if (state_download == 2) {
                    file.delete();
                }
                myFileDownload = new MyFileDownload(url);
                // Directory, base name and extension build the same path that onComplete later
                // passes to terminou.
                myFileDownload.setPath(path, "whatlisten" + version, ".apk");
                myFileDownload.setTag("apk");
                myFileDownload.setFileListener(fileListener);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        myFileDownload.start();
                    }
                }).start();
            }
        } else {
            verificarAtualizacao();
        }
    }

    /**
     * Runs on a new thread because it makes network calls. The test version is fetched only when
     * the "ATUALIZACAO_TESTE" preference is true, and it wins when it is newer than the installed
     * code. For example, installed 40, release 41 and test 43 download the test build as version
     * 43; with the flag off, release 41 is downloaded. A non-numeric reply makes parseInt throw,
     * and the catch ends the check quietly.
     */
    public void verificarAtualizacao() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int versionCode = pInfo.versionCode;
                    String versaoTeste = null;
                    HttpConnections httpConnections = new HttpConnections();
                    SharedPreferences mPreferences = getSharedPreferences(Constants.APP_PREFERENCE, Context.MODE_PRIVATE);
                    boolean update_by_test = mPreferences.getBoolean("ATUALIZACAO_TESTE", false);
                    if (update_by_test) {
                        versaoTeste = httpConnections.getVersao("https://drive.google.com/file/d/TEST_APK_FILE_ID/edit");
                    }
                    String versaoAtual = httpConnections.getVersao("https://drive.google.com/file/d/RELEASE_APK_FILE_ID/edit");
                    version = Integer.parseInt(versaoAtual);
                    if (versaoTeste != null && versionCode < Integer.parseInt(versaoTeste)) {
                        update = true;
                        // the test build's file is named after its own version
                        version = Integer.parseInt(versaoTeste);
                        startDownload("https://drive.google.com/uc?id=TEST_APK_FILE_ID&export=download");
                    } else if (versionCode < version) {
                        update = true;
                        startDownload("https://drive.google.com/uc?id=RELEASE_APK_FILE_ID&export=download");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Stores the current version under "version_enable" before starting, which is -1 when no
     * "version" extra was given.
     */
    private void startDownload(String url) {
        SharedPreferences myPreferences
                = getSharedPreferences(Constants.APP_PREFERENCE, MODE_PRIVATE);
        myPreferences.edit().putInt("version_enable", version).apply();
        initDownload(url);
    }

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


    /**
     * Builds an ongoing notification whose tap opens Main with the "verDownloads" extra; loading
     * adds an indeterminate progress bar, so the 100/100 values have no visible effect.
     */
    public NotificationCompat.Builder createNotification(String msg, boolean loading) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_1" + getString(R.string.app_name));
        builder.setSmallIcon(R.drawable.logo_small);
        builder.setContentText("");
        builder.setSound(null);
        builder.setOngoing(true);
        builder.setContentTitle(msg);
        Intent i = new Intent(this, Main.class);
        i.putExtra("verDownloads", "verDownloads");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        if (loading) {
            builder.setProgress(100, 100, true);
        }
        return builder;
    }


    /**
     * Returns false when the archive cannot be parsed or carries no signatures, and on any
     * exception. Otherwise Arrays.equals compares the two signature arrays element by element and
     * in order.
     */
    private boolean hasSameSignature(File file) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Final step for a downloaded file. A signature mismatch sets state 2, deletes the file and
     * posts the error text, so the next start downloads again instead of reusing it.
     */
    private void terminou(boolean notify, String path) {
        File file = new File(path);
        if (!hasSameSignature(file)) {
            SharedPreferences myPreferences
                    = getSharedPreferences(Constants.APP_PREFERENCE, MODE_PRIVATE);
            myPreferences.edit().putInt("apk_state", 2).apply();
            file.delete();
            notificar(idNotification, createNotification(getString(R.string.erro_download), false).build());
            return;
        }
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is required because the activity may be started from a Service context.
        promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            promptInstall.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file), "application/vnd.android.package-archive");
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else
            promptInstall.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // With notify true, the install notification replaces the progress one under the same id,
        // and tapping it opens the installer.
        if (notify) {
            builder = createNotification(getString(R.string.novaVersao), false);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, promptInstall, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            notificar(idNotification, builder.build());
        } else {
            startActivity(promptInstall);
        }

    }

    /**
     * Gets the manager on first use and swallows any failure, so a notification error never stops
     * the download flow.
     */
    public void notificar(int id, Notification notification) {
        try {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            notificationManager.notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // apk_state: 0 downloading, 1 downloaded, 2 error
    private FileListener fileListener = new FileListener() {
        @Override
        public void onConvert(String tag, int progress) {
        }

        @Override
        public void onComplete(String tag) {
            SharedPreferences myPreferences
                    = getSharedPreferences(Constants.APP_PREFERENCE, MODE_PRIVATE);
            // State 1 is saved before terminou, so a later start can reuse the file unless
            // terminou resets it to 2 after a signature mismatch.
            myPreferences.edit().putInt("apk_state", 1).apply();
            terminou(notify, path + "/whatlisten" + version + ".apk");
        }

        @Override
        public void onError(String tag, Exception e) {
            SharedPreferences myPreferences
                    = getSharedPreferences(Constants.APP_PREFERENCE, MODE_PRIVATE);
            // State 2 makes the next initDownload delete any leftover file before downloading
            // again.
            myPreferences.edit().putInt("apk_state", 2).apply();
            // No file exists when the error came before the download wrote one.
            if (myFileDownload.getAbsolutePath() != null)
                new File(myFileDownload.getAbsolutePath()).delete();
            String msg = e.getMessage() == null ? "" : e.getMessage();
            // Only this exact message text maps to the no-space string; any other message,
            // including a missing one, gets the generic download error.
            if (msg.equals("write failed: ENOSPC (No space left on device)")) {
                msg = getString(R.string.sem_memoria);
            } else {
                msg = getString(R.string.erro_download);
            }
            notificar(idNotification, createNotification(msg, false).build());
        }

        @Override
        public void onStart(String tag) {
            SharedPreferences myPreferences
                    = getSharedPreferences(Constants.APP_PREFERENCE, MODE_PRIVATE);
            // State 0 marks a download in progress, and the indeterminate notification stays until
            // a completion or error notice replaces it under the same id.
            myPreferences.edit().putInt("apk_state", 0).apply();
            notificar(idNotification, createNotification(getString(R.string.downloading) + " Whatlisten", true).build());
        }

        @Override
        public void onCancel(String tag) {

        }
    };


}
