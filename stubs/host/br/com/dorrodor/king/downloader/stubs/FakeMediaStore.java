package br.com.dorrodor.king.downloader.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.util.Locale;

/**
 * Stand-in for the device's media database (authority "media"), which Robolectric does not
 * provide with albums, artists and kinds of media apart. At each query it scans the external
 * storage folder for audio (.mp3, .m4a) and video (.mp4, .3gp) files, reads the MP3s' ID3 tags,
 * and answers from an in-memory SQLite table with the MediaStore columns the app reads, so
 * selections and sort orders work as on a device. Tests register it with
 * Robolectric.setupContentProvider(FakeMediaStore.class, "media").
 */
public class FakeMediaStore extends ContentProvider {
    private static final String COLUMNS = "_id integer primary key, title text, artist text, album text,"
            + " album_id integer, artist_id integer, duration integer, _data text, _display_name text,"
            + " mime_type text, is_music integer";

    @Override
    public boolean onCreate() {
        return true;
    }

    /** content://media/external/audio/media or content://media/external/video/media */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean video = uri.getPathSegments().contains("video");
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table media (" + COLUMNS + ")");
        scan(db, Environment.getExternalStorageDirectory(), video);
        if (projection != null && projection.length == 1 && projection[0].equals("*")) {
            projection = null;
        }
        return db.query("media", projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void scan(SQLiteDatabase db, File dir, boolean video) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(db, file, video);
                continue;
            }
            String name = file.getName();
            String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            boolean isVideo = ext.equals("mp4") || ext.equals("3gp");
            boolean isAudio = ext.equals("mp3") || ext.equals("m4a");
            if (video ? !isVideo : !isAudio) {
                continue;
            }
            String title = name.substring(0, name.length() - ext.length() - 1);
            String artist = "<unknown>";
            String album = dir.getName();
            long duration = 0;
            if (ext.equals("mp3")) {
                try {
                    Mp3File mp3 = new Mp3File(file.getAbsolutePath());
                    duration = mp3.getLengthInMilliseconds();
                    ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
                    if (tag != null) {
                        title = tag.getTitle() != null ? tag.getTitle() : title;
                        artist = tag.getArtist() != null ? tag.getArtist() : artist;
                        album = tag.getAlbum() != null ? tag.getAlbum() : album;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // _id follows the order of this scan, so a file's id can change between queries;
            // MediaStore keeps one id per file.
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("artist", artist);
            values.put("album", album);
            values.put("album_id", Math.abs((long) album.hashCode()));
            values.put("artist_id", Math.abs((long) artist.hashCode()));
            values.put("duration", duration);
            values.put("_data", file.getAbsolutePath());
            values.put("_display_name", name);
            values.put("mime_type", (isVideo ? "video/" : "audio/") + (ext.equals("mp3") ? "mpeg" : ext));
            values.put("is_music", isAudio ? 1 : 0);
            db.insert("media", null, values);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Ignores the values and returns null, unlike MediaStore, which adds a row and returns its
        // Uri.
        return null;
    }

    /** The rows come from the files, so deleting a file is what removes its row. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
