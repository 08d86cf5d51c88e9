/*
 * Reads songs and videos from the Android media database into CardWithVersoes cards, and derives
 * album and artist lists from those song cards rather than from separate queries. queryMusics is
 * the single song query: getMusics, getMusicsFromArtista, getMusicsFromPath and
 * getMusicaNomeEArtista each pass it their own selection and arguments, and some then filter its
 * results. Song fields come from the database unless the file name carries divider-separated
 * parts, which then take priority. The class also builds cover paths, cleans file names, empties
 * the cache directory, and formats byte sizes through one shared unit calculation.
 */
package br.com.dorrodor.king.downloader.utils.helper;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.Album;
import br.com.dorrodor.king.downloader.models.Artista;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;

/**
 * The music and videos on the device, through the media database, and file names.
 */
public class SDCardUtil {
    /**
     * Asks for every column, so each getColumnIndex below finds its column.
     */
    public static final String[] STAR = {"*"};
    /**
     * Sorts by title, ignoring case, ascending.
     */
    private static final String ORDER = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";

    public static boolean isSdPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Songs of the media database matching the selection, as cards (link = the file). */
    private static List<CardWithVersoes> queryMusics(Context context, String selection, String[] args) {
        List<CardWithVersoes> cards = new ArrayList<>();
        // Every query is limited to rows flagged as music; a caller's selection is joined with
        // "and", so its ? placeholders must line up with args in order. With a null selection,
        // only the music flag is checked.
        String where = MediaStore.Audio.Media.IS_MUSIC + " != 0" + (selection == null ? "" : " and " + selection);
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, STAR, where, args, ORDER);
        // A null cursor yields an empty list instead of an exception.
        if (cursor == null) {
            return cards;
        }
        String desconhecido = context.getString(R.string.artistas_desconhecido);
        while (cursor.moveToNext()) {
            CardWithVersoes card = new CardWithVersoes();
            String titulo = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            String artista = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            // The provider's "<unknown>" artist and a null artist or album are both replaced by
            // the localized unknown label.
            artista = artista == null || artista.equals("<unknown>") ? desconhecido : artista;
            album = album == null ? desconhecido : album;
            String name = new File(path).getName();
            // Part 0 of the split becomes the title, part 1 the artist and part 2 the album;
            // missing parts keep the database values. split treats TAG_DIV as a regular
            // expression.
            if (name.contains(Constants.TAG_DIV)) {
                // title<div>artist<div>album<div>.ext
                String[] split = name.split(Constants.TAG_DIV);
                titulo = split[0];
                artista = split.length > 1 ? split[1] : artista;
                album = split.length > 2 ? split[2] : album;
            }
            card.setTitulo(titulo);
            card.setSubTitulo(artista);
            card.albumName = album;
            card.idAlbum = albumId;
            card.idArtista = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            // The photo fields hold the album id as text, not an image path.
            card.setFoto("" + albumId);
            card.setFotoSmall("" + albumId);
            // The link is the file path, which getMusicsFromPath and getMusicaNomeEArtista read
            // back.
            card.setLink(path);
            cards.add(card);
        }
        cursor.close();
        return cards;
    }

    private static String downloadFolder(Context context) {
        // The trailing % in this LIKE pattern matches any rest of the path, so files in subfolders
        // of the download folder match too.
        return StaticValues.getInstance().getConfiguracao(context).path_download + "/Whatlisten/%";
    }

    public static List<CardWithVersoes> getMusics(boolean onlyDownloaded, Context context) {
        return onlyDownloaded
                ? queryMusics(context, MediaStore.Audio.Media.DATA + " like ?", new String[]{downloadFolder(context)})
                : queryMusics(context, null, null);
    }

    public static List<CardWithVersoes> getMusicsFromArtista(Context context, Artista artista) {
        return queryMusics(context, MediaStore.Audio.Media.ARTIST_ID + " = ?", new String[]{"" + artista.idArtista});
    }

    /** Audio files directly inside dir; the subtitle is never null, so they are not taken for folders. */
    public static List<CardWithVersoes> getMusicsFromPath(String dir, Context context) {
        List<CardWithVersoes> cards = new ArrayList<>();
        // The LIKE pattern also matches subfolders, so the parent comparison is what removes them:
        // for dir "/m", "/m/a.mp3" is kept and "/m/x/b.mp3" is dropped.
        for (CardWithVersoes card : queryMusics(context, MediaStore.Audio.Media.DATA + " like ?", new String[]{dir + "/%"})) {
            if (new File(card.getLink()).getParent().equals(new File(dir).getPath())) {
                cards.add(card);
            }
        }
        return cards;
    }

    /**
     * Groups songs by album id. The LinkedHashMap keeps first-seen order, so albums follow the
     * title order of their songs, and each album's name and artist come from its first song.
     */
    private static List<Album> albuns(List<CardWithVersoes> musics) {
        Map<Long, Album> albuns = new LinkedHashMap<>();
        for (CardWithVersoes music : musics) {
            if (!albuns.containsKey(music.idAlbum)) {
                Album album = new Album();
                album.albumId = music.idAlbum;
                album.nome = music.albumName;
                album.artista = music.getSubTitulo();
                albuns.put(music.idAlbum, album);
            }
        }
        return new ArrayList<>(albuns.values());
    }

    public static List<Album> getAlbuns(boolean onlyDownloaded, Context context) {
        return albuns(getMusics(onlyDownloaded, context));
    }

    public static List<Album> getAlbunsFromArtista(Context context, Artista artista) {
        return albuns(getMusicsFromArtista(context, artista));
    }

    /**
     * Groups songs by artist id in the same first-seen way. An artist's name is its first song's
     * subtitle, and its photo is that song's album id.
     */
    public static List<Artista> getArtistas(boolean onlyDownloaded, Context context) {
        Map<Long, Artista> artistas = new LinkedHashMap<>();
        for (CardWithVersoes music : getMusics(onlyDownloaded, context)) {
            if (!artistas.containsKey(music.idArtista)) {
                Artista artista = new Artista();
                artista.idArtista = music.idArtista;
                artista.nome = music.getSubTitulo();
                artista.foto = music.getFoto();
                artistas.put(music.idArtista, artista);
            }
        }
        return new ArrayList<>(artistas.values());
    }

    public static List<CardWithVersoes> getVideos(Context context) {
        List<CardWithVersoes> videos = new ArrayList<>();
        // No filter is applied, so every video in the media database is returned, sorted by title
        // ignoring case.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STAR, null, null,
                MediaStore.Video.Media.TITLE + " COLLATE NOCASE ASC");
        if (cursor == null) {
            return videos;
        }
        while (cursor.moveToNext()) {
            CardWithVersoes card = new CardWithVersoes();
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            card.setTitulo(cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)));
            // The subtitle shows the name of the folder that holds the video.
            card.albumName = new File(path).getParentFile().getName();
            card.setSubTitulo(card.albumName);
            card.setLink(path);
            videos.add(card);
        }
        cursor.close();
        return videos;
    }

    /** The path of a song on the device with the card's title and artist, or null. */
    public static String getMusicaNomeEArtista(Context context, CardWithVersoes card) {
        // A title and an artist are both required, since each is bound to a ? below.
        if (card.getTitulo() == null || card.getSubTitulo() == null) {
            return null;
        }
        // Matches the database TITLE and ARTIST columns exactly, not the values taken from file
        // names. The first row whose file still exists on disk wins.
        for (CardWithVersoes music : queryMusics(context, MediaStore.Audio.Media.TITLE + " = ? and "
                + MediaStore.Audio.Media.ARTIST + " = ?", new String[]{card.getTitulo(), card.getSubTitulo()})) {
            if (new File(music.getLink()).exists()) {
                return music.getLink();
            }
        }
        return null;
    }

    /** The cover Control.saveBitmap stored for a file named title<div>artist<div>album<div>. */
    public static String getPathImageFromNome(Context context, String nome) {
        // Drops everything up to and including the first divider. For a name with no divider, the
        // whole name is used.
        int start = nome.indexOf(Constants.TAG_DIV);
        String capa = start < 0 ? nome : nome.substring(start + Constants.TAG_DIV.length());
        // Covers are looked up as .jpg files in a fixed folder on external storage; null is
        // returned when the file is absent.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Whatlisten/capas"), validFileName(capa) + ".jpg");
        return file.exists() ? file.getAbsolutePath() : null;
    }

    /** Removes the characters that file names may not hold. */
    public static String validFileName(String name) {
        // Removes backslash, slash, colon, asterisk, question mark, double quote, angle brackets,
        // pipe and control characters, then trims. For example, "a/b?: c " becomes "ab c". A null
        // name is returned as null.
        return name == null ? null : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
    }

    /** Deletes what the app cached, such as a stream that failed to decode. */
    public static void deleteDecoder(Context context) {
        // self is false, so the cache directory itself stays and only its contents are deleted.
        delete(context.getCacheDir(), false);
    }

    private static void delete(File file, boolean self) {
        // listFiles returns null for a plain file, which ends the recursion there. Children are
        // deleted before their parent, so each directory is already empty when it is deleted.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Divides by 1024 until the value drops below 1024, stopping at TB. For 1,610,612,736 bytes,
     * three divisions give 1.5, so the index is 3 (GB). Zero or negative sizes stay at index 0
     * (B).
     */
    private static int unit(long bytes) {
        int unit = 0;
        double value = bytes;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit;
    }

    /** The size scaled to its unit, e.g. "1.50" for 1.5 GB. */
    public static String format(long bytes) {
        // Locale.US keeps the decimal point a dot. For 500 bytes the unit is 0, so the result is
        // "500.00".
        return String.format(Locale.US, "%.2f", bytes / Math.pow(1024, unit(bytes)));
    }

    /** The unit of format: "B", "KB", "MB", "GB" or "TB". */
    public static String prefix(long bytes) {
        return UNITS[unit(bytes)];
    }
}
