/*
 * Answers each HTTP or HTTPS request on the loopback address by reading the Host header and path
 * in handle, gathering query, Deezer-style and form parameters into one map, and passing them to
 * the builder for that service. Each builder looks items up in the parsed catalogue and shapes
 * them as that service's JSON or HTML. The catalogue and the preview bytes are read once, when the
 * single handler is made. The ready set is the only state that requests change: the converter's
 * check fills it and its file paths read it. ensureStarted must run before the app's first
 * request, and it starts the two servers at most once per process.
 */
package br.com.dorrodor.king.downloader.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the web services the app calls, which this machine cannot reach: Deezer, Last.fm,
 * the YouTube Data API, the Drive update page and file, the tubidy.mobi browser page, the Vagalume
 * lyrics API, the MP3 converter, and the image and preview hosts their answers name. The hosts
 * file of the build points every host at 127.0.0.1, where this server answers http on :80 and
 * https on :443 with the certificate the build makes. Each answer is computed from the request over catalogo.json:
 * searches filter by the text, charts sort by rank, index/limit, page and pageToken page through
 * it, ids select, and unknown ids get the services' error shapes.
 */
public class StandInServer implements HttpHandler {
    private static boolean started;
    private static final Gson GSON = new Gson();
    private final Map<String, Object> catalogo;
    private final byte[] preview;
    private final Set<String> ready = ConcurrentHashMap.newKeySet();

    private StandInServer() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("catalogo.json")) {
            catalogo = GSON.fromJson(new InputStreamReader(in, "UTF-8"), Map.class);
        }
        try (InputStream in = StandInServer.class.getResourceAsStream("preview.mp3")) {
            preview = readAll(in);
        }
        // Deezer's playlist chart holds 100 playlists: the catalogue's, then named ones of its tracks
        List<Map<String, Object>> playlists = list("playlists");
        List<Map<String, Object>> tracks = byRank(list("tracks"));
        for (int n = playlists.size() + 1; n <= 100; n++) {
            List<Object> ids = new ArrayList<>();
            for (int k = 0; k < 4; k++) {
                ids.add(tracks.get((n + 3 * k) % tracks.size()).get("id"));
            }
            playlists.add(m("id", 5000 + n, "title", "Parada " + n, "user", "Equipe", "tracks", ids));
        }
    }

    /** Starts the server unless one already answers on 127.0.0.1. */
    public static synchronized void ensureStarted() throws Exception {
        if (started || probe()) {
            return;
        }
        StandInServer handler = new StandInServer();
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", handler);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        ensureStarted();
        Thread.currentThread().join();
    }

    private static boolean probe() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:80/__standin__").openConnection();
            c.setConnectTimeout(500);
            c.setReadTimeout(2000);
            return c.getResponseCode() == 200 && new String(readAll(c.getInputStream()), "UTF-8").equals("standin");
        } catch (Exception e) {
            return false;
        }
    }

    /** SunJSSE's classes are first set up with Conscrypt taken out, which they cannot start under. */
    private static SSLContext serverSslContext() throws Exception {
        char[] pass = System.getProperty("standin.storepass", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/standin-keystore.p12"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = 0;
        if (conscrypt != null) {
            Provider[] all = Security.getProviders();
            for (int i = 0; i < all.length; i++) {
                if (all[i] == conscrypt) {
                    position = i + 1;
                }
            }
            Security.removeProvider("Conscrypt");
        }
        try {
            ctx.createSSLEngine().getSupportedCipherSuites();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, position);
            }
        }
        return ctx;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    //region request

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String raw = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() != null ? "?" + ex.getRequestURI().getRawQuery() : "");
            // Deezer's chart paths carry their parameters after '&' with no '?'
            int cut = raw.indexOf('?') >= 0 ? raw.indexOf('?') : raw.indexOf('&');
            String path = cut >= 0 ? raw.substring(0, cut) : raw;
            Map<String, String> q = new HashMap<>();
            if (cut >= 0) {
                params(raw.substring(cut + 1), q);
            }
            if (path.equals("/__standin__")) {
                send(ex, 200, "text/plain", "standin".getBytes("UTF-8"));
            } else if (host.equals("api.deezer.com")) {
                json(ex, deezer(path, q));
            } else if (host.equals("ws.audioscrobbler.com")) {
                json(ex, lastFm(q));
            } else if (host.equals("www.googleapis.com")) {
                Map<String, Object> answer = youtube(path, q);
                json(ex, answer.containsKey("error") ? 400 : 200, answer);
            } else if (host.equals("api.vagalume.com.br")) {
                json(ex, vagalume(path, q));
            } else if (host.equals("drive.google.com")) {
                drive(ex, path, q);
            } else if (host.equals("tubidy.mobi")) {
                tubidy(ex, path, q);
            } else if (host.equals("mp3-service.example")) {
                params(new String(readAll(ex.getRequestBody()), "UTF-8"), q);
                converter(ex, path, q);
            } else if (host.startsWith("cdns-preview") || path.endsWith(".mp3")) {
                audio(ex);
            } else {
                // Any other host, including Deezer's image host whose URLs name 56x56 or 250x250
                // JPEGs, gets a 64x64 PNG of one colour, so pictures load but match neither the
                // size nor the format their URL names.
                send(ex, 200, "image/png", png(path.hashCode()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        } finally {
            ex.close();
        }
    }

    /** Query or form pairs ("a=1&b=2", Deezer's also after '?') into q. */
    private static void params(String text, Map<String, String> q) throws IOException {
        for (String pair : text.split("[&?]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%20"), "UTF-8"));
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void json(HttpExchange ex, Object answer) throws IOException {
        json(ex, 200, answer);
    }

    private static void json(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(answer).getBytes("UTF-8"));
    }

    /** The preview MP3, with byte ranges for the player. */
    private void audio(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int start = Integer.parseInt(se[0]);
            int end = se[1].isEmpty() ? preview.length - 1 : Math.min(Integer.parseInt(se[1]), preview.length - 1);
            byte[] part = new byte[Math.max(0, end - start + 1)];
            System.arraycopy(preview, start, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + preview.length);
            send(ex, 206, "audio/mpeg", part);
        } else {
            send(ex, 200, "audio/mpeg", preview);
        }
    }
    //endregion

    //region catalogue

    private List<Map<String, Object>> list(String name) {
        return (List<Map<String, Object>>) catalogo.get(name);
    }

    private static long id(Map<String, Object> item) {
        return ((Number) item.get("id")).longValue();
    }

    private Map<String, Object> find(String name, long id) {
        for (Map<String, Object> item : list(name)) {
            if (id(item) == id) {
                return item;
            }
        }
        return null;
    }

    private Map<String, Object> findByName(String name, String field, String value) {
        for (Map<String, Object> item : list(name)) {
            if (String.valueOf(item.get(field)).equalsIgnoreCase(value)) {
                return item;
            }
        }
        return null;
    }

    private Map<String, Object> albumOf(Map<String, Object> track) {
        return find("albums", ((Number) track.get("album")).longValue());
    }

    private Map<String, Object> artistOf(Map<String, Object> albumOrTrack) {
        Map<String, Object> album = albumOrTrack.containsKey("album") ? albumOf(albumOrTrack) : albumOrTrack;
        return find("artists", ((Number) album.get("artist")).longValue());
    }

    private List<Map<String, Object>> tracksOf(List<?> ids) {
        List<Map<String, Object>> tracks = new ArrayList<>();
        for (Object trackId : ids) {
            tracks.add(find("tracks", ((Number) trackId).longValue()));
        }
        return tracks;
    }

    private List<Map<String, Object>> byRank(List<Map<String, Object>> tracks) {
        List<Map<String, Object>> sorted = new ArrayList<>(tracks);
        Collections.sort(sorted, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Double.compare(((Number) b.get("rank")).doubleValue(), ((Number) a.get("rank")).doubleValue());
            }
        });
        return sorted;
    }

    private static boolean matches(String text, String search) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String word : search.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!t.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static int num(Map<String, String> q, String key, int def) {
        return num(q.get(key), def);
    }

    /** The leading digits of value ("40?output=json" gives 40), or def. */
    private static int num(String value, int def) {
        try {
            return Integer.parseInt(value.replaceAll("\\D.*", ""));
        } catch (Exception e) {
            return def;
        }
    }

    private static <T> List<T> page(List<T> all, int index, int limit) {
        return all.subList(Math.min(index, all.size()), Math.min(index + limit, all.size()));
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }
    //endregion

    //region Deezer

    private static final Map<String, Object> DEEZER_ERROR = m("error", m("type", "DataException", "message", "no data", "code", 800));

    private static String image(String kind, long id, int size) {
        return "https://e-cdns-images.dzcdn.net/images/" + kind + "/" + id + "/" + size + "x" + size + "-000000-80-0-0.jpg";
    }

    private Map<String, Object> deezerArtist(Map<String, Object> artist) {
        long id = id(artist);
        return m("id", id, "name", artist.get("name"), "picture_small", image("artist", id, 56),
                "picture_medium", image("artist", id, 250), "type", "artist");
    }

    private Map<String, Object> deezerAlbum(Map<String, Object> album, boolean withArtist) {
        long id = id(album);
        Map<String, Object> a = m("id", id, "title", album.get("title"), "cover_small", image("cover", id, 56),
                "cover_medium", image("cover", id, 250), "type", "album");
        if (withArtist) {
            a.put("artist", deezerArtist(artistOf(album)));
        }
        return a;
    }

    private Map<String, Object> deezerTrack(Map<String, Object> track, boolean withAlbum) {
        long id = id(track);
        Map<String, Object> t = m("id", id, "title", track.get("title"), "duration", track.get("duration"),
                "rank", track.get("rank"), "preview", "https://cdns-preview-1.dzcdn.net/stream/" + id + ".mp3",
                "artist", deezerArtist(artistOf(track)));
        if (withAlbum) {
            t.put("album", deezerAlbum(albumOf(track), false));
        }
        t.put("type", "track");
        return t;
    }

    private Map<String, Object> deezerPlaylist(Map<String, Object> playlist) {
        long id = id(playlist);
        return m("id", id, "title", playlist.get("title"), "nb_tracks", ((List) playlist.get("tracks")).size(),
                "picture_small", image("playlist", id, 56), "picture_medium", image("playlist", id, 250),
                "user", m("name", playlist.get("user")), "type", "playlist");
    }

    private Map<String, Object> deezerRadio(Map<String, Object> radio) {
        long id = id(radio);
        return m("id", id, "title", radio.get("title"), "description", radio.get("title"),
                "picture_small", image("radio", id, 56), "picture_medium", image("radio", id, 250), "type", "radio");
    }

    /**
     * The answer holds data and total but no next or prev link, which Deezer's paged lists carry
     * while more items remain, so a client here can only page by index and total.
     */
    private static Map<String, Object> data(List<?> all, Map<String, String> q, int defLimit) {
        int index = num(q, "index", 0);
        int limit = num(q, "limit", defLimit);
        return m("data", page(all, index, limit), "total", all.size());
    }

    private Object deezer(String path, Map<String, String> q) {
        String[] p = path.substring(1).split("/");
        List<Object> out = new ArrayList<>();
        if (path.equals("/chart/0/tracks") || path.equals("/search")) {
            for (Map<String, Object> track : byRank(list("tracks"))) {
                String text = track.get("title") + " " + artistOf(track).get("name") + " " + albumOf(track).get("title");
                if (!path.equals("/search") || matches(text, q.containsKey("q") ? q.get("q") : "")) {
                    out.add(deezerTrack(track, true));
                }
            }
            return data(out, q, 25);
        } else if (path.equals("/chart/0/artists")) {
            for (Map<String, Object> artist : list("artists")) {
                out.add(deezerArtist(artist));
            }
            return data(out, q, 25);
        } else if (path.equals("/chart/0/albums")) {
            for (Map<String, Object> album : list("albums")) {
                out.add(deezerAlbum(album, true));
            }
            return data(out, q, 25);
        } else if (path.equals("/chart/0/playlists") || path.equals("/search/playlist")) {
            for (Map<String, Object> playlist : list("playlists")) {
                if (!path.startsWith("/search") || matches(String.valueOf(playlist.get("title")), q.get("q"))) {
                    out.add(deezerPlaylist(playlist));
                }
            }
            return data(out, q, 25);
        } else if (path.equals("/genre")) {
            for (Map<String, Object> genre : list("genres")) {
                long id = id(genre);
                out.add(m("id", id, "name", genre.get("name"), "picture_small", image("misc", id, 56),
                        "picture_medium", image("misc", id, 250), "type", "genre"));
            }
            return m("data", out);
        }
        long id;
        try {
            id = Long.parseLong(p[1]);
        } catch (Exception e) {
            return DEEZER_ERROR;
        }
        Map<String, Object> item = find(p[0].equals("genre") ? "genres" : p[0] + "s", id);
        if (item == null || p.length < 3) {
            return DEEZER_ERROR;
        }
        String what = p[0] + "/" + p[2];
        if (what.equals("genre/artists") || what.equals("genre/radios")) {
            for (Map<String, Object> other : list(what.equals("genre/artists") ? "artists" : "radios")) {
                if (((Number) other.get("genre")).longValue() == id) {
                    out.add(what.equals("genre/artists") ? deezerArtist(other) : deezerRadio(other));
                }
            }
        } else if (what.equals("artist/top") || what.equals("album/tracks")) {
            for (Map<String, Object> track : byRank(list("tracks"))) {
                if (what.equals("artist/top") ? id(artistOf(track)) == id : ((Number) track.get("album")).longValue() == id) {
                    out.add(deezerTrack(track, what.equals("artist/top")));
                }
            }
        } else if (what.equals("artist/albums")) {
            for (Map<String, Object> album : list("albums")) {
                if (((Number) album.get("artist")).longValue() == id) {
                    out.add(deezerAlbum(album, false));
                }
            }
        } else if (what.equals("artist/playlists")) {
            for (Map<String, Object> playlist : list("playlists")) {
                for (Map<String, Object> track : tracksOf((List) playlist.get("tracks"))) {
                    if (id(artistOf(track)) == id) {
                        out.add(deezerPlaylist(playlist));
                        break;
                    }
                }
            }
        } else if (what.equals("playlist/tracks") || what.equals("radio/tracks")) {
            for (Map<String, Object> track : tracksOf((List) item.get("tracks"))) {
                out.add(deezerTrack(track, true));
            }
        } else {
            return DEEZER_ERROR;
        }
        return data(out, q, 25);
    }
    //endregion

    //region Last.fm

    private static List<Object> lastFmImage(String name) {
        List<Object> images = new ArrayList<>();
        for (String size : new String[]{"small", "medium", "large", "extralarge"}) {
            images.add(m("#text", "https://lastfm.freetls.fastly.net/i/u/" + size + "/" + Integer.toHexString(name.hashCode()) + ".png", "size", size));
        }
        return images;
    }

    private Map<String, Object> fmArtist(Map<String, Object> artist) {
        return m("name", artist.get("name"), "url", "https://www.last.fm/music/" + artist.get("name"), "image", lastFmImage(String.valueOf(artist.get("name"))));
    }

    private Map<String, Object> fmAlbum(Map<String, Object> album, boolean artistAsText) {
        Object artistName = artistOf(album).get("name");
        return m("name", album.get("title"), "artist", artistAsText ? artistName : m("name", artistName),
                "image", lastFmImage(String.valueOf(album.get("title"))));
    }

    private Map<String, Object> fmTrack(Map<String, Object> track, boolean artistAsText) {
        Object artistName = artistOf(track).get("name");
        return m("name", track.get("title"), "duration", track.get("duration"), "artist", artistAsText ? artistName : m("name", artistName),
                "image", lastFmImage(String.valueOf(albumOf(track).get("title"))));
    }

    private static Map<String, Object> fmList(String root, String key, List<Object> all, Map<String, String> q, int defLimit) {
        int limit = num(q, "limit", defLimit);
        int pageNumber = num(q, "page", 1);
        int pages = Math.max(1, (all.size() + limit - 1) / limit);
        return m(root, m(key, page(all, (pageNumber - 1) * limit, limit),
                "@attr", m("page", "" + pageNumber, "perPage", "" + limit, "totalPages", "" + pages, "total", "" + all.size())));
    }

    private static Map<String, Object> fmSearch(String key, String item, List<Object> found) {
        return m("results", m("opensearch:totalResults", "" + found.size(), key, m(item, found)));
    }

    private boolean hasTag(Map<String, Object> track, String tag) {
        return ((List) track.get("tags")).contains(tag);
    }

    private Object lastFm(Map<String, String> q) {
        String method = String.valueOf(q.get("method")).toLowerCase(Locale.ROOT);
        List<Object> out = new ArrayList<>();
        String artistName = q.get("artist");
        Map<String, Object> artist = artistName == null ? null : findByName("artists", "name", artistName);
        String tag = q.get("tag") == null ? null : q.get("tag").toLowerCase(Locale.ROOT);
        switch (method) {
            case "tag.gettoptags":
                // Every tag is given a count of 100, where Last.fm reports each tag's own use
                // count.
                for (Object name : (List) catalogo.get("tags")) {
                    out.add(m("name", name, "count", 100));
                }
                return m("toptags", m("tag", out));
            case "artist.search":
                for (Map<String, Object> a : list("artists")) {
                    if (matches(String.valueOf(a.get("name")), artistName)) {
                        out.add(fmArtist(a));
                    }
                }
                // The three search methods read only limit and always answer from the first match,
                // ignoring page. fmSearch also gives only opensearch:totalResults of the
                // opensearch fields that Last.fm's search answers hold.
                return fmSearch("artistmatches", "artist", page(out, 0, num(q, "limit", 30)));
            case "album.search":
                for (Map<String, Object> a : list("albums")) {
                    if (matches(a.get("title") + " " + artistOf(a).get("name"), q.get("album"))) {
                        out.add(fmAlbum(a, true));
                    }
                }
                return fmSearch("albummatches", "album", page(out, 0, num(q, "limit", 30)));
            case "track.search":
                for (Map<String, Object> t : byRank(list("tracks"))) {
                    if (matches(t.get("title") + " " + artistOf(t).get("name"), q.get("track"))) {
                        out.add(fmTrack(t, true));
                    }
                }
                return fmSearch("trackmatches", "track", page(out, 0, num(q, "limit", 30)));
            case "album.getinfo":
                Map<String, Object> album = findByName("albums", "title", q.get("album"));
                if (album == null || artist == null || id(artistOf(album)) != id(artist)) {
                    return m("error", 6, "message", "Album not found");
                }
                for (Map<String, Object> t : list("tracks")) {
                    if (((Number) t.get("album")).longValue() == id(album)) {
                        out.add(m("name", t.get("title"), "duration", t.get("duration"), "artist", m("name", artist.get("name"))));
                    }
                }
                return m("album", m("name", album.get("title"), "artist", artist.get("name"),
                        "image", lastFmImage(String.valueOf(album.get("title"))), "tracks", m("track", out)));
            case "track.getsimilar":
                Map<String, Object> base = null;
                for (Map<String, Object> t : list("tracks")) {
                    if (String.valueOf(t.get("title")).equalsIgnoreCase(q.get("track")) && artist != null && id(artistOf(t)) == id(artist)) {
                        base = t;
                    }
                }
                if (base == null) {
                    return m("error", 6, "message", "Track not found");
                }
                // Similar tracks are those sharing at least one tag with the named track, in rank
                // order, and they carry no match score, which Last.fm gives each similar track.
                for (Map<String, Object> t : byRank(list("tracks"))) {
                    if (t != base && !Collections.disjoint((List) t.get("tags"), (List) base.get("tags"))) {
                        out.add(fmTrack(t, false));
                    }
                }
                return m("similartracks", m("track", page(out, 0, num(q, "limit", 50))));
            case "tag.gettoptracks":
            case "tag.gettopalbums":
            case "tag.gettopartists":
                if (tag == null || !((List) catalogo.get("tags")).contains(tag)) {
                    return m("error", 6, "message", "Tag not found");
                }
                List<Long> seen = new ArrayList<>();
                for (Map<String, Object> t : byRank(list("tracks"))) {
                    if (!hasTag(t, tag)) {
                        continue;
                    }
                    if (method.equals("tag.gettoptracks")) {
                        out.add(fmTrack(t, false));
                    } else {
                        Map<String, Object> item = method.equals("tag.gettopalbums") ? albumOf(t) : artistOf(t);
                        if (!seen.contains(id(item))) {
                            seen.add(id(item));
                            out.add(method.equals("tag.gettopalbums") ? fmAlbum(item, false) : fmArtist(item));
                        }
                    }
                }
                return method.equals("tag.gettoptracks") ? fmList("tracks", "track", out, q, 50)
                        : method.equals("tag.gettopalbums") ? fmList("albums", "album", out, q, 50)
                        : fmList("topartists", "artist", out, q, 50);
            case "artist.gettoptracks":
            case "artist.gettopalbums":
            case "artist.getsimilar":
                if (artist == null) {
                    return m("error", 6, "message", "The artist you supplied could not be found");
                }
                if (method.equals("artist.gettoptracks")) {
                    for (Map<String, Object> t : byRank(list("tracks"))) {
                        if (id(artistOf(t)) == id(artist)) {
                            out.add(fmTrack(t, false));
                        }
                    }
                    return fmList("toptracks", "track", out, q, 50);
                } else if (method.equals("artist.gettopalbums")) {
                    for (Map<String, Object> a : list("albums")) {
                        if (((Number) a.get("artist")).longValue() == id(artist)) {
                            out.add(fmAlbum(a, false));
                        }
                    }
                    return fmList("topalbums", "album", out, q, 50);
                }
                // Similar artists are the others of the same genre, in catalogue order, again with
                // no match score.
                for (Map<String, Object> a : list("artists")) {
                    if (a != artist && a.get("genre").equals(artist.get("genre"))) {
                        out.add(fmArtist(a));
                    }
                }
                return m("similarartists", m("artist", page(out, 0, num(q, "limit", 100)), "@attr", m("artist", artist.get("name"))));
            default:
                return m("error", 3, "message", "Invalid Method - No method with that name in this package");
        }
    }
    //endregion

    //region YouTube, lyrics, Drive, browser

    private Map<String, Object> youtube(String path, Map<String, String> q) {
        List<Object> found = new ArrayList<>();
        boolean search = path.endsWith("/search");
        // Both paths list from every catalogue video. The videos path reads no id parameter, so it
        // answers every video, where the real videos endpoint returns only the ids asked for.
        for (Map<String, Object> video : list("videos")) {
            if (search && !matches(video.get("title") + " " + video.get("channel"), String.valueOf(q.get("q")))) {
                continue;
            }
            String thumb = "https://i.ytimg.com/vi/" + video.get("id") + "/";
            found.add(m("kind", "youtube#video", "id", search ? m("kind", "youtube#video", "videoId", video.get("id")) : video.get("id"),
                    "snippet", m("title", video.get("title"), "channelTitle", video.get("channel"),
                            "thumbnails", m("default", m("url", thumb + "default.jpg"), "medium", m("url", thumb + "mqdefault.jpg"),
                                    "high", m("url", thumb + "hqdefault.jpg")))));
        }
        // Page tokens here are the letter p and an item offset, so "p5" starts at the sixth item.
        // The real API's tokens are opaque strings, and any token not of this form gets the 400
        // error shape.
        String token = q.get("pageToken") == null || q.get("pageToken").isEmpty() ? "p0" : q.get("pageToken");
        if (!token.matches("p\\d+")) {
            return m("error", m("code", 400, "message", "The page token is not valid."));
        }
        int index = num(token.substring(1), 0);
        // maxResults has no upper bound here, while the YouTube Data API accepts at most 50.
        int max = num(q, "maxResults", 5);
        Map<String, Object> answer = m("kind", search ? "youtube#searchListResponse" : "youtube#videoListResponse",
                "items", page(found, index, max), "pageInfo", m("totalResults", found.size(), "resultsPerPage", max));
        if (index + max < found.size()) {
            answer.put("nextPageToken", "p" + (index + max));
        }
        return answer;
    }

    private Object vagalume(String path, Map<String, String> q) {
        List<Object> docs = new ArrayList<>();
        for (Map<String, Object> lyric : list("lyrics")) {
            Map<String, Object> track = find("tracks", ((Number) lyric.get("track")).longValue());
            String artistName = String.valueOf(artistOf(track).get("name"));
            boolean found = path.startsWith("/search.excerpt")
                    ? matches(track.get("title") + " " + artistName, String.valueOf(q.get("q")))
                    : q.containsKey("musid") ? lyric.get("id").equals(q.get("musid"))
                    : artistName.equalsIgnoreCase(q.get("art")) && String.valueOf(track.get("title")).equalsIgnoreCase(q.get("mus"));
            if (!found) {
                continue;
            }
            if (path.startsWith("/search.excerpt")) {
                docs.add(m("id", lyric.get("id"), "title", track.get("title"), "band", artistName));
            } else {
                Map<String, Object> mus = m("id", lyric.get("id"), "name", track.get("title"), "lang", 1, "text", lyric.get("text"));
                if (lyric.get("translation") != null) {
                    mus.put("translate", Collections.singletonList(m("id", lyric.get("id") + "t", "lang", 2, "text", lyric.get("translation"))));
                }
                return m("type", "exact", "art", m("id", artistOf(track).get("id"), "name", artistName),
                        "mus", Collections.singletonList(mus));
            }
        }
        return path.startsWith("/search.excerpt") ? m("response", m("numFound", docs.size(), "docs", docs)) : m("type", "song_notfound");
    }

    /**
     * The MP3 converter: a check of a catalogue video makes its file ready at once, under the name
     * the app makes from the bitrate and the video id; only ready files are served.
     */
    private void converter(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        if (path.equals("/check.php")) {
            if (findByName("videos", "id", String.valueOf(q.get("idVideo"))) == null) {
                send(ex, 404, "text/plain", "video not found".getBytes("UTF-8"));
                return;
            }
            String name = q.get("bitrate") + q.get("idVideo");
            Base64.Encoder base64 = Base64.getEncoder();
            ready.add(new StringBuilder(base64.encodeToString(name.getBytes("UTF-8"))
                    + base64.encodeToString(new StringBuilder(name).reverse().toString().getBytes("UTF-8"))).reverse().toString());
            json(ex, m("result", 0));
        } else if (path.startsWith("/musics/") && ready.contains(path.substring(8).replaceAll("\\.mp3$", ""))) {
            audio(ex);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    private void drive(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Map<String, Object> apks = (Map<String, Object>) catalogo.get("apks");
        String id = path.startsWith("/file/d/") ? path.split("/")[3] : q.get("id");
        Object version = apks.get(id);
        if (version == null) {
            send(ex, 404, "text/html", "<html><title>Not Found</title></html>".getBytes("UTF-8"));
        } else if (path.startsWith("/file/d/")) {
            send(ex, 200, "text/html; charset=utf-8", ("<html><head>\n<title>" + ((Number) version).intValue()
                    + ".apk - Google Drive</title>\n</head><body></body></html>").getBytes("UTF-8"));
        } else {
            // an APK that no key signed: the app's signature check refuses it
            send(ex, 200, "application/vnd.android.package-archive", ("PK update " + version).getBytes("UTF-8"));
        }
    }

    private void tubidy(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        StringBuilder html = new StringBuilder("<html><head>");
        if (path.startsWith("/search")) {
            html.append("<title>").append(q.get("q")).append(" - tubidy</title></head><body>");
            for (Map<String, Object> track : list("tracks")) {
                String artistName = String.valueOf(artistOf(track).get("name"));
                if (matches(track.get("title") + " " + artistName, String.valueOf(q.get("q")))) {
                    html.append("<a href=\"/watch/").append(id(track)).append("\">").append(track.get("title")).append("</a>\n");
                }
            }
        } else {
            Map<String, Object> track = find("tracks", Long.parseLong(path.replaceAll("\\D", "")));
            html.append("<title>Download 3gp video: ").append(artistOf(track).get("name")).append(" - ").append(track.get("title"))
                    .append("</title></head><body><a href=\"https://cdns-preview-1.dzcdn.net/stream/").append(id(track)).append(".mp3\">MP3</a>");
        }
        send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes("UTF-8"));
    }

    /** A 64x64 PNG of one colour, chosen by the path. */
    private static byte[] png(int seed) throws IOException {
        int size = 64;
        byte[] raw = new byte[size * (1 + size * 3)];
        int r = 64 + (seed & 0x7f), g = 64 + ((seed >> 8) & 0x7f), b = 64 + ((seed >> 16) & 0x7f);
        for (int y = 0, i = 0; y < size; y++) {
            raw[i++] = 0;
            for (int x = 0; x < size; x++) {
                raw[i++] = (byte) r;
                raw[i++] = (byte) g;
                raw[i++] = (byte) b;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("US-ASCII");
        out.write(new byte[]{(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
    //endregion
}
