/*
 * Static helpers shared across the app. They place one shared ad banner per slot on the Main
 * activity and encode quotes in stored text. They turn YouTube and Deezer JSON into
 * CardWithVersoes lists and load pictures through Glide. They check and request permissions, and
 * hand songs to DownloadService, to the ID3 tag writer, to the media store and to DAO's playlist
 * tables. The ad helpers and createPlaylist cast the activity to Main, whose logged user decides
 * whether ads show and whose adView fields keep the banners between screens. The dialog helpers
 * run their DAO work on the calling thread and close the DAO on each path.
 */
package br.com.dorrodor.king.downloader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.stream.JsonReader;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.json.JSONException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.fragmentactivity.PlaylistsFrag;
import br.com.dorrodor.king.downloader.models.Card;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.ItemDownload;
import br.com.dorrodor.king.downloader.services.DownloadService;
import br.com.dorrodor.king.downloader.services.UpdateService;
import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterMusicas;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.GlideApp;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;
import okhttp3.Call;
import okhttp3.OkHttpClient;

/**
 * Helpers shared by the screens, adapters and services.
 */
public class Control {
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * The YouTube key is appended to getYoutubeSearch's request, and the Vagalume key to
     * SearchFrag's lyrics search.
     */
    public static String getKeyLastFM() {
        return "LASTFM_API_KEY";
    }

    public static String getKeyYoutube() {
        return "YOUTUBE_API_KEY";
    }

    public static String getKeyVagalume() {
        return "VAGALUME_API_KEY";
    }

    //region ads
    private static boolean semAnuncio(Activity activity) {
        Main main = (Main) activity;
        // A user who is not logged in (null logged) sees ads. days must be at least 1 to hide
        // them, matching User's rule that days > 0 means a paid account.
        return main.logged != null && main.logged.days >= 1;
    }

    private static AdView newBanner(Activity activity, AdSize size) {
        AdView adView = new AdView(activity);
        adView.setAdSize(size);
        adView.setAdUnitId(AD_UNIT_ID);
        // The ad starts loading as soon as the view is built. Each banner is built once and
        // reused, so this load runs once per banner.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    private static void detach(View view) {
        // A View may have only one parent, and addView throws IllegalStateException for a view
        // that still has one. The banner is therefore removed from its previous container first.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Moves the shared banner into container, for users who have not paid. */
    public static void addAdmob(Activity activity, LinearLayout container) {
        // For a null container or a paid user nothing is added, and a banner already shown
        // elsewhere stays where it is.
        if (container == null || semAnuncio(activity)) {
            return;
        }
        Main main = (Main) activity;
        // The banner is created on first use and kept on Main, so every screen shares one AdView
        // that moves between containers.
        if (main.adView == null) {
            main.adView = newBanner(activity, AdSize.BANNER);
        }
        detach(main.adView);
        container.addView(main.adView);
    }

    /** The lyrics banner, detached and ready to add; an empty view for users who have paid. */
    public static View getAdView(Activity activity) {
        if (semAnuncio(activity)) {
            // Paid users get a blank view, so the caller can add the result without checking.
            return new View(activity);
        }
        Main main = (Main) activity;
        if (main.adViewPlayer == null) {
            main.adViewPlayer = newBanner(activity, AdSize.BANNER);
            main.adViewPlayer.setTag("adViewPlayer");
        }
        detach(main.adViewPlayer);
        return main.adViewPlayer;
    }
    //endregion

    //region text
    /**
     * Marker of the quote encoding: a private-use character, so texts stored without encoding read
     * back unchanged.
     */
    private static final char MARCA = '\uE000';
    /**
     * A character's position in this string is the digit written after MARCA: 0 is the marker
     * itself, 1 the apostrophe and 2 the double quote.
     */
    private static final String CODIGOS = MARCA + "'\"";

    /** Encodes the quotes of a text for storage; colocarAspas is its exact inverse. */
    public static String semAspas(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            // For example, "it's" becomes "it", MARCA, "1", "s". A MARCA already in the text
            // becomes MARCA followed by "0", so decoding can never misread it.
            int code = CODIGOS.indexOf(c);
            if (code >= 0) {
                builder.append(MARCA).append(code);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String colocarAspas(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only MARCA followed by a digit from 0 to 2 is decoded. A lone MARCA at the end, or
            // one followed by another character, is copied unchanged. ++i skips the digit once it
            // has been used.
            if (c == MARCA && i + 1 < text.length() && text.charAt(i + 1) >= '0' && text.charAt(i + 1) <= '2') {
                builder.append(CODIGOS.charAt(text.charAt(++i) - '0'));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String inverter(String text) {
        // Unlike the other text helpers, this one throws NullPointerException on a null text.
        return new StringBuilder(text).reverse().toString();
    }

    public static String trim(String text) {
        return text == null ? null : text.replace('\u00A0', ' ').trim();
    }

    public static String removerAcentos(String text) {
        if (text == null) {
            return null;
        }
        // NFD splits a letter such as "ç" into "c" plus a combining mark, and the regex deletes
        // the marks. So "Canção" becomes "Cancao".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /** Removes every span from open to close, both included. */
    public static String removeEntre(String text, String open, String close) {
        StringBuilder builder = new StringBuilder(text);
        int start;
        while ((start = builder.indexOf(open)) >= 0) {
            // The close marker is searched for only after the open marker. The search restarts
            // from the start after each delete, so with "[" and "]" the text "x[a[b]c]y" becomes
            // "xc]y".
            int end = builder.indexOf(close, start + open.length());
            if (end < 0) {
                // An open marker with no close marker after it ends the loop and keeps the rest.
                // So "a (b" stays "a (b".
                break;
            }
            builder.delete(start, end + close.length());
        }
        return builder.toString();
    }

    public static String getLinkValid(String text) {
        try {
            // Spaces become '+' and reserved characters are percent-encoded, so "a b&c" becomes
            // "a+b%26c". UTF-8 is always supported, so the fallback branch returns the raw text.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String getValidFileName(String name) {
        return SDCardUtil.validFileName(name);
    }

    public static boolean check(TextInputLayout inputLayout, EditText editText, int minLength, String error) {
        // The length is measured after trimming. With minLength 3, "  ab " fails, gets the error
        // and takes focus, and a valid field has its error cleared.
        if (editText.getText().toString().trim().length() < minLength) {
            inputLayout.setError(error);
            editText.requestFocus();
            return false;
        }
        inputLayout.setError(null);
        return true;
    }
    //endregion

    //region parsing
    /** An answer that cannot be read gives an empty list. */
    public static List<CardWithVersoes> getRankingFromDeezer(String json) {
        try {
            // A null json also ends in the catch below, because getBytes throws inside the try.
            return JsonUtil.getRankingFromDeezer(new ByteArrayInputStream(json.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * YouTube videos or search answers: "Artist - Title" is split into subTitulo and titulo, and
     * link and linkArtista are the watch URL.
     */
    public static List<CardWithVersoes> getItemFromYoutubeSearch(String json) throws JSONException {
        List<CardWithVersoes> cards = new ArrayList<>();
        try {
            readYoutube(json, cards);
        } catch (Exception e) {
            // A failure anywhere in the read discards the cards read so far, because the exception
            // replaces the return. A null message becomes the text "null".
            throw new JSONException(String.valueOf(e.getMessage()));
        }
        return cards;
    }

    /** The videos a YouTube search for the text finds (the first 5). */
    public static List<CardWithVersoes> getYoutubeSearch(String search) throws java.io.IOException, JSONException {
        // The text is URL-encoded. type=video limits the answers to videos, so each item's id
        // holds a videoId.
        return getItemFromYoutubeSearch(JsonUtil.getReponseString("https://www.googleapis.com/youtube/v3/search?part=snippet&type=video&maxResults=5&q="
                + getLinkValid(search) + "&key=" + getKeyYoutube()));
    }

    private static void readYoutube(String json, List<CardWithVersoes> cards) throws Exception {
        JsonReader reader = JsonUtil.openList(new ByteArrayInputStream(json.getBytes("UTF-8")), "items");
        while (reader.hasNext()) {
            Object item = JsonUtil.readValue(reader);
            String id = JsonUtil.text(item, "id");
            if (id == null) {
                // The id is first read as plain text, as in video list answers. When that gives
                // nothing, id.videoId is used, as in search answers.
                id = JsonUtil.text(item, "id", "videoId");
            }
            String title = JsonUtil.text(item, "snippet", "title");
            String artist = JsonUtil.text(item, "snippet", "channelTitle");
            // Only the first " - " splits the title. "A - B - C" gives the artist "A" and the
            // title "B - C". Without a separator, the channel name stays as the artist.
            if (title != null && title.contains(" - ")) {
                artist = title.substring(0, title.indexOf(" - ")).trim();
                title = title.substring(title.indexOf(" - ") + 3).trim();
            }
            String foto = JsonUtil.text(item, "snippet", "thumbnails", "high", "url");
            String fotoSmall = JsonUtil.text(item, "snippet", "thumbnails", "medium", "url");
            CardWithVersoes card = new CardWithVersoes();
            card.setTitulo(title);
            card.setSubTitulo(artist);
            // Each thumbnail size stands in for the other when only one of them is present.
            card.setFoto(foto != null ? foto : fotoSmall);
            card.setFotoSmall(fotoSmall != null ? fotoSmall : foto);
            card.setLinkArtista(Constants.VIDEO_YOUTUBE + id);
            card.setLink(card.getLinkArtista());
            cards.add(card);
        }
        reader.close();
    }

    public static List<CardWithVersoes> getCardVersoes(List<Card> cards) {
        ArrayList<CardWithVersoes> list = new ArrayList<>();
        // Only the listed fields are copied. Everything else on the new CardWithVersoes keeps its
        // default.
        for (Card card : cards) {
            CardWithVersoes c = new CardWithVersoes();
            c.setTitulo(card.getTitulo());
            c.setSubTitulo(card.getSubTitulo());
            c.setFoto(card.getFoto());
            c.setFotoSmall(card.getFotoSmall());
            c.setLink(card.getLink());
            c.setLinkArtista(card.getLinkArtista());
            c.idMusica = card.idMusica;
            c.lancado = card.lancado;
            list.add(c);
        }
        return list;
    }

    /** The link of the configured quality (its bit rate in the URL), else the first. */
    public static String getLinkAudio(ArrayList<String> links, int kbps, Context context) {
        if (links == null || links.isEmpty()) {
            return null;
        }
        for (String link : links) {
            // The match is by substring: kbps 320 picks the first non-null link containing "320".
            // With no match, the first link is returned, even if it is null.
            if (link != null && link.contains(String.valueOf(kbps))) {
                return link;
            }
        }
        return links.get(0);
    }

    public static short[] intArrayToShortArray(int[] values) {
        if (values == null) {
            return null;
        }
        short[] shorts = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 16 bits, so values outside the short range wrap: 40000
            // becomes -25536.
            shorts[i] = (short) values[i];
        }
        return shorts;
    }
    //endregion

    //region network
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network, counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Both queued and running calls whose request tag equals tag are cancelled. tag must be
     * non-null, because equals is called on it.
     */
    public static void cancelCallWithTag(OkHttpClient client, String tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    public static void cancelAllTags(OkHttpClient client) {
        // Unlike cancelCallWithTag, this cancels every call of the client, whatever its tag.
        client.dispatcher().cancelAll();
    }

    public static Bitmap getBitmapFromURL(String url) {
        try (InputStream in = JsonUtil.getInputStream(url)) {
            // try-with-resources closes the stream. A failed request gives null, and so does data
            // that BitmapFactory cannot decode.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static FutureTarget<Bitmap> getFotoInServer(String url, Context context, int size) {
        // The load starts at once at size by size pixels. Callers read the bitmap from the
        // returned future with get(), which blocks until it is ready.
        return GlideApp.with(context).asBitmap().load(url).submit(size, size);
    }
    //endregion

    //region views
    /** Loads src (a URL, a file path or a MediaStore album id) into the view, bound to the fragment. */
    public static void setFoto(String src, ImageView imageView, Fragment fragment, boolean placeholder) {
        if (imageView == null) {
            return;
        }
        if (src == null || src.isEmpty()) {
            imageView.setImageResource(R.drawable.background);
            return;
        }
        if (src.matches("-?\\d+")) {
            src = "content://media/external/audio/albumart/" + src;
        }
        try {
            // Tying the request to the fragment lets Glide cancel it with the fragment's
            // lifecycle. The catch covers GlideApp.with throwing for a fragment that is not
            // attached, and the image is then left as it was.
            GlideApp.with(fragment).load(src)
                    .apply(placeholder ? RequestOptions.placeholderOf(R.drawable.background).error(R.drawable.background) : new RequestOptions())
                    .into(imageView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Drawable setColor(Drawable drawable, int color) {
        // mutate() gives this drawable its own state, so the tint does not recolor other drawables
        // loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            // Clearing the callback stops the background drawable from keeping a reference to the
            // view after it is destroyed.
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        // Every other ViewGroup is cleared after its children have been visited.
        if (view instanceof ViewGroup && !(view instanceof android.widget.AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    public static void alert(Activity activity, String message) {
        AlertUtil.showAlert(Toast.makeText(activity, message, Toast.LENGTH_LONG), activity);
    }

    /** True when the permission is granted; otherwise explains why and asks for it. */
    public static boolean permitions(final Activity activity, final String permission, final String rationale, final int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is posted to the UI thread, so callers on background threads can use this
        // helper. It returns false at once, and the user's answer reaches the activity's
        // onRequestPermissionsResult with requestCode.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The explanation toast only appears when the system reports that the user denied
                // the permission before.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    alert(activity, rationale);
                }
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        });
        return false;
    }
    //endregion

    //region downloads and files
    /** Queues the card to DownloadService in an "espera" list. */
    public static void download(CardWithVersoes card, Context context, int tipo) {
        ItemDownload itemDownload = new ItemDownload();
        itemDownload.music = card;
        itemDownload.tipo = tipo;
        ArrayList<Parcelable> espera = new ArrayList<>();
        espera.add(itemDownload);
        Intent intent = new Intent(context, DownloadService.class);
        // The service receives a one-item list under "espera", with tipo passed through unchanged.
        intent.putParcelableArrayListExtra("espera", espera);
        context.startService(intent);
    }

    /** Writes the ID3 title, album, artist and cover of an MP3 and returns its path. */
    public static String setMusicTags(String path, String title, String album, String artist, String genre,
                                      String year, Bitmap cover, Context context) throws Exception {
        Mp3File mp3 = new Mp3File(path);
        // An existing ID3v2 tag is reused, so its other frames, including any cover, survive.
        // Otherwise a new v2.4 tag is made.
        ID3v2 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : new ID3v24Tag();
        tag.setTitle(title);
        tag.setAlbum(album);
        tag.setArtist(artist);
        if (cover != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The cover is stored as a JPEG at quality 90.
            cover.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            tag.setAlbumImage(bytes.toByteArray(), "image/jpeg");
        }
        mp3.setId3v2Tag(tag);
        File file = new File(path);
        File tagged = new File(file.getParent(), file.getName() + ".tag");
        // The tagged copy is written next to the file as name.tag. The original is then deleted
        // and the copy renamed onto its name; if either step fails, the exception carries the
        // path.
        mp3.save(tagged.getAbsolutePath());
        if (!file.delete() || !tagged.renameTo(file)) {
            throw new Exception("tags not written: " + path);
        }
        return file.getAbsolutePath();
    }

    /** Saves a cover as Whatlisten/capas/name.jpg; SDCardUtil.getPathImageFromNome finds it. */
    public static void saveBitmap(String name, Bitmap bitmap) throws Exception {
        if (bitmap == null) {
            return;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "Whatlisten/capas");
        // The result of mkdirs is not checked. If the folder is missing, the FileOutputStream
        // below throws.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, SDCardUtil.validFileName(name) + ".jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Deletes a song's file and its media row, and removes it from the list. */
    public static void delete(Activity activity, CardWithVersoes card, int position, AdapterMusicas adapter) {
        // For songs on the device, link is the file path. The media row is matched by that same
        // path in its DATA column, and a null link only removes the row from the list.
        if (card.getLink() != null) {
            new File(card.getLink()).delete();
            activity.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + " = ?", new String[]{card.getLink()});
        }
        adapter.remove(position);
    }

    /** Edits the title, artist and album tags of a song on the device. */
    public static void editarMusica(final Fragment fragment, final CardWithVersoes card, final AdapterMusicas adapter, final int position) {
        final Activity activity = fragment.getActivity();
        LinearLayout fields = new LinearLayout(activity);
        fields.setOrientation(LinearLayout.VERTICAL);
        final EditText edtTitle = new EditText(activity);
        final EditText edtArtist = new EditText(activity);
        final EditText edtAlbum = new EditText(activity);
        edtTitle.setText(card.getTitulo());
        edtArtist.setText(card.getSubTitulo());
        edtAlbum.setText(card.albumName);
        fields.addView(edtTitle);
        fields.addView(edtArtist);
        // The fields are ordered title, artist, album, and the positive button reads them in that
        // order.
        fields.addView(edtAlbum);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.editar);
        builder.setView(fields);
        builder.setNegativeButton(R.string.cancelar, null);
        builder.setPositiveButton(R.string.pronto, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Empty genre and year and a null cover are passed, so a cover already in the
                    // tag is kept.
                    String path = setMusicTags(card.getLink(), edtTitle.getText().toString(), edtAlbum.getText().toString(),
                            edtArtist.getText().toString(), "", "", null, activity);
                    // The card changes only after the tags were written. On failure the card and
                    // the row stay as they were, and the nothing-found message is shown.
                    card.setTitulo(edtTitle.getText().toString());
                    card.setSubTitulo(edtArtist.getText().toString());
                    card.albumName = edtAlbum.getText().toString();
                    card.setLink(path);
                    // Scanning the rewritten file lets the media store pick up the new tags.
                    MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
                    adapter.notifyItemChanged(position);
                } catch (Exception e) {
                    e.printStackTrace();
                    alert(activity, activity.getString(R.string.nada_encontrado));
                }
            }
        });
        AlertUtil.showAlert(builder, activity);
    }

    public static void verificarPorAtualizacao(Main main, boolean perguntou) {
        Intent intent = new Intent(main, UpdateService.class);
        // notify is true only when perguntou is false. The version extra is always -1.
        intent.putExtra("notify", !perguntou);
        intent.putExtra("update", false);
        intent.putExtra("teste", false);
        intent.putExtra("version", -1);
        main.startService(intent);
    }
    //endregion

    //region playlists
    /** Mode 0 adds the song to the favourites, mode 1 asks which playlist to add it to. */
    public static void showPlayLists(int mode, final Activity activity, final CardWithVersoes card, boolean b) {
        // Mode 0 adds straight to favourites. Any other mode opens the choice dialog.
        if (mode == 0) {
            addToPlaylist(activity, card, activity.getString(R.string.favorites));
            return;
        }
        DAO dao = new DAO(activity);
        // The downloaded and favourites playlists are left out of the choice.
        final List<CardWithVersoes> playlists = dao.getPlaylists("where nome_playlist != ? and nome_playlist != ?",
                new String[]{activity.getString(R.string.downloaded), activity.getString(R.string.favorites)}, false);
        dao.close();
        // names[0] is the new-playlist entry, so a tap at which maps to playlists.get(which - 1).
        // With playlists A and B, tapping B (which 2) picks index 1.
        CharSequence[] names = new CharSequence[playlists.size() + 1];
        names[0] = activity.getString(R.string.nova_playlist);
        for (int i = 0; i < playlists.size(); i++) {
            names[i + 1] = playlists.get(i).getTitulo();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.add_aos_playlist);
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    createPlaylist(activity, card);
                } else {
                    addToPlaylist(activity, card, playlists.get(which - 1).getTitulo());
                }
            }
        });
        AlertUtil.showAlert(builder, activity);
    }

    private static void addToPlaylist(Activity activity, CardWithVersoes card, String playlist) {
        DAO dao = new DAO(activity);
        boolean salvo = dao.insertMusic(card, playlist);
        dao.close();
        // Nothing is shown when insertMusic returns false.
        if (salvo) {
            alert(activity, card.getTitulo() + " → " + playlist);
        }
    }

    /** Asks a name and creates the playlist, with the song in it when one is given. */
    public static void createPlaylist(final Activity activity, final CardWithVersoes card) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.name_playlist, null);
        builder.setView(view);
        final EditText edtPergunta = (EditText) view.findViewById(R.id.edtPergunta);
        final TextInputLayout iptPergunta = (TextInputLayout) view.findViewById(R.id.iptPergunta);
        iptPergunta.setHint(activity.getString(R.string.nova_playlist));
        // The dialog is created before the listeners so the layout's own buttons can dismiss it.
        // Using those buttons instead of builder buttons keeps the dialog open when the name check
        // fails.
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.btnCancelar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertUtil.dismissWithCheck(dialog, activity);
            }
        });
        ((Button) view.findViewById(R.id.btnPronto)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edtPergunta.getText().toString().trim();
                if (name.isEmpty()) {
                    iptPergunta.setError(activity.getString(R.string.digite_o_nome_da));
                    return;
                }
                DAO dao = new DAO(activity);
                // When insert returns false, the error asks for another name, the DAO is closed
                // and the dialog stays open.
                if (!dao.insert(name)) {
                    dao.close();
                    iptPergunta.setError(activity.getString(R.string.esta_playlist_ja));
                    return;
                }
                if (card != null) {
                    dao.insertMusic(card, name);
                }
                // The new playlist is read back from the DAO, so the playlists screen shows it as
                // stored.
                List<CardWithVersoes> created = dao.getPlaylists("where nome_playlist = ?", new String[]{name}, true);
                dao.close();
                AlertUtil.dismissWithCheck(dialog, activity);
                // The playlists screen is found by the tag "4" (Constants.PLAYLISTS). It is
                // updated only when its view exists.
                Fragment playlists = ((Main) activity).getSupportFragmentManager().findFragmentByTag(Constants.PLAYLISTS + "");
                if (playlists instanceof PlaylistsFrag && playlists.getView() != null) {
                    ((PlaylistsFrag) playlists).setViews(created, R.color.colorSecond, -1);
                }
            }
        });
        AlertUtil.showAlert(dialog, activity);
    }

    /**
     * Wires a row's menu (item_card_music). Rows that bring no options of their own get the shared
     * long-press options: download, favourites and playlist.
     */
    public static void setOptionsSavePlaylist(Toolbar toolbar, View row, LayoutInflater inflater, final Fragment fragment,
                                              final CardWithVersoes card, final boolean b, CharSequence[] options,
                                              final int position, final AdapterMusicas adapter) {
        if (options == null) {
            // This runs before the toolbar check, so even rows without a toolbar replace the
            // shared long-press options with the localized strings.
            Constants.optionsOnLongClick = new CharSequence[]{
                    fragment.getString(R.string.baixar),
                    fragment.getString(R.string.add_aos_favoritos),
                    fragment.getString(R.string.add_aos_playlist)};
        }
        if (toolbar == null) {
            return;
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Activity activity = fragment.getActivity();
                switch (item.getItemId()) {
                    case R.id.itemBaixar:
                        // Downloads from a row menu always use tipo 0.
                        download(card, activity, 0);
                        break;
                    case R.id.itemAddFav:
                        showPlayLists(0, activity, card, b);
                        break;
                    case R.id.itemAdPlaylist:
                        showPlayLists(1, activity, card, b);
                        break;
                    case R.id.itemExcluir:
                        delete(activity, card, position, adapter);
                        break;
                    case R.id.itemEditar:
                        editarMusica(fragment, card, adapter, position);
                        break;
                    case R.id.itemDeleteDaPlaylist:
                        DAO dao = new DAO(activity);
                        dao.deleteItemPlayliste(card, "", true);
                        dao.close();
                        adapter.remove(position);
                        break;
                }
                // Every item, including ids not listed above, counts as handled.
                return true;
            }
        });
    }
    //endregion
}
