package com.appnext.appnextsdk.API;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Stand-in for the Appnext ad SDK, an ad service that is not rebuilt here. loadAds hands the
 * listener, on the main thread, the offers listed in offers.tsv beside this class (title,
 * description, icon URL, package, rating, downloads; tab-separated), up to the request's count.
 * Impressions and clicks are only logged.
 */
public class AppnextAPI {
    private static final String TAG = "AppnextAPI";
    private final String placementId;
    private AppnextAdListener adListener;

    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }

    public AppnextAPI(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AppnextAdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAds(AppnextAdRequest request) {
        final ArrayList<AppnextAd> ads = new ArrayList<>();
        String error = null;
        try (InputStream in = AppnextAPI.class.getResourceAsStream("offers.tsv")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null && ads.size() < request.getCount()) {
                String[] f = line.split("\t");
                if (f.length == 6) {
                    ads.add(new AppnextAd(f[0], f[1], f[2], f[3], f[4], f[5]));
                }
            }
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
        }
        final String loadError = error;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener == null) {
                    return;
                }
                if (loadError != null) {
                    adListener.onError(loadError);
                } else {
                    adListener.onAdsLoaded(ads);
                }
            }
        });
    }

    public void adImpression(AppnextAd ad) {
        Log.i(TAG, placementId + " impression " + ad.getAdPackage());
    }

    public void adClicked(AppnextAd ad) {
        Log.i(TAG, placementId + " click " + ad.getAdPackage());
    }
}
