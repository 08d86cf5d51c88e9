/*
 * Holds objects shared across the app in one lazily created instance. Each getter builds its
 * object on the first call and returns the same object afterwards. The settings are read from the
 * database only once, so later changes there are not seen through getConfiguracao. Two HTTP
 * clients are kept, one for ordinary requests and one with a longer read timeout for downloads.
 * getWifiLock acquires a lock every time it is called, and leaves releasing it to the caller.
 */
package br.com.dorrodor.king.downloader.utils.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.Configuracao;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.conections.HttpConnections;
import okhttp3.OkHttpClient;

/**
 * Values shared by the whole app: the play queue, the YouTube paging state, the main-thread
 * handler, the settings read once from the database and the HTTP clients.
 */
public class StaticValues {
    private static StaticValues instance;

    public List<CardWithVersoes> musics = new ArrayList<>();
    public String country;
    public String pageToken;
    public OkHttpClient okHttpDownload;
    private OkHttpClient okHttpClient;
    private Handler durationHandler;
    private Configuracao configuracao;
    private HttpConnections http;
    private WifiManager.WifiLock wifiLock;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized StaticValues getInstance() {
        if (instance == null) {
            instance = new StaticValues();
        }
        return instance;
    }

    public void setMusics(List<CardWithVersoes> musics) {
        this.musics = musics;
    }

    public Handler getDurationHandler() {
        if (durationHandler == null) {
            // Bound to the main looper, so whatever it posts runs on the UI thread.
            durationHandler = new Handler(Looper.getMainLooper());
        }
        return durationHandler;
    }

    public Configuracao getConfiguracao(Context context) {
        if (configuracao == null) {
            // The DAO is opened only for this first read and closed right after.
            DAO dao = new DAO(context);
            configuracao = dao.getConfiguracoes();
            dao.close();
        }
        return configuracao;
    }

    public ContentResolver getContentResolver(Context context) {
        return context.getContentResolver();
    }

    public HttpConnections getHttp() {
        if (http == null) {
            http = new HttpConnections();
        }
        return http;
    }

    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            // Allows 20 seconds to connect and 30 seconds between reads.
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    public OkHttpClient getOkHttpDownload() {
        if (okHttpDownload == null) {
            // Same connect timeout as the general client, but allows 60 seconds between reads.
            okHttpDownload = new OkHttpClient.Builder()
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpDownload;
    }

    /**
     * Calling this getter has a side effect: it acquires the lock whenever the lock is not already
     * held.
     */
    public WifiManager.WifiLock getWifiLock(Context context) {
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Uses a different tag and mode from the player's lock, so the two locks are held and
            // released independently.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "whatlisten_download");
            wifiLock.setReferenceCounted(false);
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
        return wifiLock;
    }
}
