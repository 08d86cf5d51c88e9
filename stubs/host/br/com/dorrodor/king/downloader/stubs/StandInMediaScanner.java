package br.com.dorrodor.king.downloader.stubs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the device's media scanner under Robolectric, whose own shadow never reports a scan
 * as done: FakeMediaStore reads the files at each query, so a scan is complete at once and the
 * listener is told so. Registered for every test in robolectric.properties.
 */
@Implements(MediaScannerConnection.class)
public class StandInMediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        if (callback != null) {
            for (String path : paths) {
                // Called synchronously here; Android's scanner calls back later.
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }
}
