/*
 * Holds one partial CPU wake lock and one high-performance Wi-Fi lock, both created once in the
 * constructor under the same tag. Because both are not reference-counted and each method checks
 * isHeld first, acquireWifiAndCpu and releaseWifiAndCpu can be called repeatedly and in any order:
 * a second acquire does nothing, and a release with nothing held is skipped.
 */
package br.com.dorrodor.king.downloader.utils.helper;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Keeps the CPU and the Wi-Fi awake while the player streams.
 */
public class LockManager {
    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;

    public LockManager(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "whatlisten:player");
        // Without reference counting, one release frees the lock however many acquires came before
        // it.
        wakeLock.setReferenceCounted(false);
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "whatlisten:player");
        wifiLock.setReferenceCounted(false);
    }

    public void acquireWifiAndCpu() {
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public void releaseWifiAndCpu() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
