/*
 * Lists external storage root paths by combining environment variables, platform APIs and a fixed
 * list of candidate mount points. getsdCards returns the primary external storage path plus at
 * most one writable secondary card. getStorageDirectories gathers primary, emulated and secondary
 * roots into a HashSet, so a duplicate path appears once and the order of the returned array is
 * unspecified.
 */
package br.com.dorrodor.king.downloader.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class StorageUtil {

    /**
     * Used to split the primary storage path into segments so its last folder can be inspected.
     */
    private static final Pattern DIR_SEPARATOR = Pattern.compile("/");

    /**
     * For example, a SECONDARY_STORAGE value of "/storage/sdcard1:/storage/usb" is cut at the
     * first colon to "/storage/sdcard1". That path is returned second only if it exists and is
     * writable; otherwise just the primary path comes back.
     */
    public static String[] getsdCards() {
        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        // An empty SECONDARY_STORAGE is treated as unset, and EXTERNAL_SDCARD_STORAGE is tried
        // instead.
        if (secondaryStorage == null || secondaryStorage.length() == 0) {
            secondaryStorage = System.getenv("EXTERNAL_SDCARD_STORAGE");
        }
        String sdCard = secondaryStorage;
        if (sdCard != null) {
            if (sdCard.contains(":")) {
                sdCard = sdCard.substring(0, sdCard.indexOf(":"));
            }
            File sdcard = new File(sdCard);
            if (sdcard.exists() && sdcard.canWrite()) {
                return new String[]{Environment.getExternalStorageDirectory().getPath(), sdCard};
            }
        }
        return new String[]{Environment.getExternalStorageDirectory().getPath()};
    }

    /**
     * Returns all available SD-Cards in the system (include emulated)
     *
     * @return paths to all available SD-Cards in the system (include emulated)
     */
    public static String[] getStorageDirectories(Context context) {
        Set<String> rv = new HashSet<String>();

        // Primary physical SD-CARD (not emulated)
        final String rawExternalStorage = System.getenv("EXTERNAL_STORAGE");
        // All Secondary SD-CARDs (all exclude primary) separated by ":"
        final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
        // Primary emulated SD-CARD
        final String rawEmulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(rawEmulatedStorageTarget)) {
            // Device has physical external storage; use plain paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On M and later, each per-app external files directory is cut back to its volume
                // root at "Android/data". For example,
                // "/storage/emulated/0/Android/data/pkg/files" becomes "/storage/emulated/0/" and
                // keeps its trailing slash. Null entries, which the API returns for unavailable
                // volumes, are skipped.
                for (File file : context.getExternalFilesDirs(null)) {
                    if (file != null) {
                        String externalFile = file.getAbsolutePath();
                        externalFile = externalFile.substring(0, externalFile.indexOf("Android/data"));
                        rv.add(externalFile);
                    }
                }
            }else if (TextUtils.isEmpty(rawExternalStorage)) {
                // EXTERNAL_STORAGE undefined; falling back to default.
                rv.addAll(Arrays.asList(getPhysicalPaths()));
            } else {
                rv.add(rawExternalStorage);
            }
        }else{
            String path = "";
            // For emulated storage the primary path may end in a numeric folder. For example,
            // "/storage/emulated/0" splits to a last segment of "0", which parses as an integer
            // and is then appended to EMULATED_STORAGE_TARGET.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] folders = DIR_SEPARATOR.split(externalPath);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    // This serves only as a numeric check and the parsed value is discarded. A
                    // non-numeric segment throws, which leaves path empty.
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                if (isDigit) {
                    path = lastFolder;
                }
            }
            // Without a numeric segment, the emulated target is added unchanged.
            if (TextUtils.isEmpty(path)) {
                rv.add(rawEmulatedStorageTarget);
            }
            else {
                rv.add(rawEmulatedStorageTarget + File.separator + path);
            }
        }
        // Add all secondary storages
        if (!TextUtils.isEmpty(rawSecondaryStoragesStr)) {
            // All Secondary SD-CARDs splited into array
            final String[] rawSecondaryStorages = rawSecondaryStoragesStr.split(File.pathSeparator);
            // Secondary entries are split on File.pathSeparator, which is ":" on Android, and each
            // one is added without checking that it exists.
            Collections.addAll(rv, rawSecondaryStorages);
        }

        return rv.toArray(new String[rv.size()]);
    }

    /**
     * Candidate mount points used only before M when neither EMULATED_STORAGE_TARGET nor
     * EXTERNAL_STORAGE is set. They are returned without checking that any of them exists.
     */
    private static String[] getPhysicalPaths() {
        return new String[]{
                "/storage/sdcard0",
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd"
        };

    }
}
