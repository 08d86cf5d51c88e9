/*
 * Runs the JsonUtil and Control parsers against responses from the server that
 * StandInServer.ensureStarted starts once for the class. The Deezer tests cover chart, artist,
 * playlist, genre, radio and album calls. The Last.fm tests cover the search, artist, tag and
 * album methods, and one more test covers two pages of a YouTube popular-videos list. Each test
 * fetches with JsonUtil.getInputStream, JsonUtil.getReponseString or JsonUtil.get, hands the
 * result to a parser, and checks sizes and fields of chosen items.
 */
package br.com.dorrodor.king.downloader.utils.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.stubs.StandInServer;
import br.com.dorrodor.king.downloader.utils.Control;

/** The parsers, fed by the stand-in server through the URLs their callers build. */
public class JsonUtilTest {
    private static final String DEEZER = "https://api.deezer.com";
    /**
     * Base Last.fm URL with the key from Control and JSON output. Each call appends its &method=
     * and limits, and query values go separately to JsonUtil.get.
     */
    private static final String LASTFM = "https://ws.audioscrobbler.com/2.0/?api_key=" + Control.getKeyLastFM() + "&format=json";

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.ensureStarted();
    }

    /**
     * Builds a one-entry mutable map, so albumInfo can add a second pair to it.
     */
    private static Map<String, String> p(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void deezerLists() throws Exception {
        // Eight tracks come back for limit=8, and the first item is checked field by field.
        List<CardWithVersoes> top = JsonUtil.getRankingFromDeezer(JsonUtil.getInputStream(DEEZER + "/chart/0/tracks&limit=8&index=1"));
        assertEquals(8, top.size());
        CardWithVersoes second = top.get(0);
        assertEquals("Primeira Luz", second.getTitulo());
        assertEquals("Banda Aurora", second.getSubTitulo());
        assertEquals("Aurora", second.albumName);
        assertEquals(21, second.idAlbum);
        assertEquals(2, second.idArtista);
        // The picture URL ends with the album id 21 and then the size segment, matching idAlbum
        // above.
        assertTrue(second.getFoto().endsWith("/21/250x250-000000-80-0-0.jpg"));
        assertEquals("https://cdns-preview-1.dzcdn.net/stream/201.mp3", second.getLink());

        // The same album parser reads both the chart, given a null card, and an artist's albums,
        // given the artist card. With the artist card, the albums read Lia Santos as subtitle.
        CardWithVersoes album = JsonUtil.getChartAlb(JsonUtil.getInputStream(DEEZER + "/chart/0/albums?index=0&limit=10"), null).get(2);
        assertEquals("Aurora", album.getTitulo());
        assertEquals("Banda Aurora", album.getSubTitulo());
        // For chart artists the name fills both title and subtitle.
        CardWithVersoes artista = JsonUtil.getChartArt(JsonUtil.getInputStream(DEEZER + "/chart/0/artists?index=0&limit=10")).get(0);
        assertEquals("Lia Santos", artista.getTitulo());
        assertEquals("Lia Santos", artista.getSubTitulo());
        assertEquals(1, artista.idArtista);
        List<CardWithVersoes> albunsDoArtista = JsonUtil.getChartAlb(JsonUtil.getInputStream(DEEZER + "/artist/1/albums?limit=9"), artista);
        assertEquals(2, albunsDoArtista.size());
        assertEquals("Lia Santos", albunsDoArtista.get(1).getSubTitulo());
        assertEquals(12, albunsDoArtista.get(1).idAlbum);

        CardWithVersoes playlist = JsonUtil.getChartPlayList(JsonUtil.getInputStream(DEEZER + "/search/playlist?q=rock nacional&limit=10"), null).get(0);
        assertEquals("Rock Nacional", playlist.getTitulo());
        // For playlists, genres and radios the parser fills lancado. The radio's 3002 goes
        // straight into the /radio/3002/tracks URL, which yields three tracks.
        assertEquals("1002", playlist.lancado);
        CardWithVersoes genero = JsonUtil.getGenre(JsonUtil.getInputStream(DEEZER + "/genre?output=json")).get(1);
        assertEquals("Rock", genero.getSubTitulo());
        assertEquals("152", genero.lancado);
        assertEquals(2, JsonUtil.getChartArt(JsonUtil.getInputStream(DEEZER + "/genre/152/artists?limit=40?output=json")).size());
        CardWithVersoes radio = JsonUtil.getChartPlayList(JsonUtil.getInputStream(DEEZER + "/genre/152/radios"), null).get(0);
        assertEquals("3002", radio.lancado);
        assertEquals(3, JsonUtil.getRadioMusics(JsonUtil.getInputStream(DEEZER + "/radio/" + radio.lancado + "/tracks")).size());
        // Tracks parsed with the album card take its albumName and photo.
        List<CardWithVersoes> faixas = JsonUtil.getTracksAlb(JsonUtil.getInputStream(DEEZER + "/album/21/tracks"), album);
        assertEquals(3, faixas.size());
        assertEquals("Aurora", faixas.get(0).albumName);
        assertEquals(album.getFoto(), faixas.get(0).getFoto());
        // Control.getRankingFromDeezer parses a response string rather than a stream, and the
        // query passes through Control.getLinkValid before it goes into the URL.
        assertEquals("Estrada Velha", Control.getRankingFromDeezer(JsonUtil.getReponseString(
                DEEZER + "/search?q=" + Control.getLinkValid("Estrada Velha Banda Aurora") + "&limit=1")).get(0).getTitulo());
    }

    @Test
    public void lastFmLists() throws Exception {
        // Last.fm search results put the artist in the subtitle, and the album search also fills
        // albumName and gives idAlbum -2.
        assertEquals("Os Ventos", JsonUtil.getArtistsSearchLastFM(JsonUtil.get(LASTFM + "&method=artist.search&limit=5", p("artist", "ventos"))).get(0).getSubTitulo());
        CardWithVersoes album = JsonUtil.getAlbunsSearchLastFM(JsonUtil.get(LASTFM + "&method=album.search&limit=5", p("album", "norte"))).get(0);
        assertEquals("Norte e Sul", album.albumName);
        assertEquals("Os Ventos", album.getSubTitulo());
        assertEquals(-2, album.idAlbum);
        assertEquals("Vento Sul", JsonUtil.getTracksSearchLastFM(JsonUtil.get(LASTFM + "&method=track.search&limit=5", p("track", "vento sul"))).get(0).getTitulo());

        // Page 2 of the top tracks holds items while page 3 is empty, which must give an empty
        // list rather than an error.
        List<CardWithVersoes> top = JsonUtil.getTopTracksArtistLF(JsonUtil.get(LASTFM + "&method=artist.gettoptracks&limit=2&page=2", p("artist", "Lia Santos")));
        assertEquals("Noite Clara", top.get(0).getTitulo());
        assertEquals("Lia Santos", top.get(0).getSubTitulo());
        assertEquals(0, JsonUtil.getTopTracksArtistLF(JsonUtil.get(LASTFM + "&method=artist.gettoptracks&limit=2&page=3", p("artist", "Lia Santos"))).size());
        // getTopAlbumsArtistLF and getArtistsSimilarLF each read both an artist method, with null
        // as second argument, and a tag method, with "albums" or "topartists" as second argument.
        assertEquals("Cidade Acesa", JsonUtil.getTopAlbumsArtistLF(JsonUtil.get(LASTFM + "&method=artist.gettopalbums&limit=10", p("artist", "Lia Santos")), null).get(1).getTitulo());
        assertEquals("Os Ventos", JsonUtil.getArtistsSimilarLF(JsonUtil.get(LASTFM + "&method=artist.getsimilar&limit=20", p("artist", "Banda Aurora")), null).get(0).getTitulo());
        // album.getinfo needs two query values, so albumInfo supplies both artist and album.
        assertEquals(3, JsonUtil.getMusicsAlbumsLF(JsonUtil.get(LASTFM + "&method=album.getinfo", albumInfo())).size());

        assertEquals("Manhã de Sol", JsonUtil.getTracksTag(JsonUtil.get(LASTFM + "&method=tag.gettoptracks&limit=10", p("tag", "brasil"))).get(0).getTitulo());
        assertEquals("Luz da Manhã", JsonUtil.getTopAlbumsArtistLF(JsonUtil.get(LASTFM + "&method=tag.gettopalbums&limit=10", p("tag", "pop")), "albums").get(0).getTitulo());
        assertEquals("DJ Maré", JsonUtil.getArtistsSimilarLF(JsonUtil.get(LASTFM + "&method=tag.gettopartists&limit=10", p("tag", "eletronica")), "topartists").get(0).getTitulo());
        assertEquals(5, JsonUtil.getTags(JsonUtil.getInputStream(LASTFM + "&method=tag.getTopTags")).size());
        // The whole query is written into the URL, already percent-encoded, because getInputStream
        // takes no map of values.
        assertEquals("Café Quente", JsonUtil.getSugestaoLastFM(JsonUtil.getInputStream(LASTFM + "&method=track.getsimilar&artist=Lia%20Santos&track=Manh%C3%A3%20de%20Sol&limit=10")).get(0).getTitulo());
    }

    private static Map<String, String> albumInfo() {
        Map<String, String> map = p("artist", "Banda Aurora");
        map.put("album", "Aurora");
        return map;
    }

    @Test
    public void youtubePages() throws Exception {
        // Six videos per page, matching maxResults=6, and the first video's watch URL is stored as
        // getLinkArtista.
        String url = "https://www.googleapis.com/youtube/v3/videos?part=snippet&chart=mostPopular&maxResults=6&regionCode=BR&videoCategoryId=10&key=" + Control.getKeyYoutube();
        String first = JsonUtil.getReponseString(url);
        List<CardWithVersoes> videos = Control.getItemFromYoutubeSearch(first);
        assertEquals(6, videos.size());
        assertEquals("Manhã de Sol", videos.get(0).getTitulo());
        assertEquals("Lia Santos", videos.get(0).getSubTitulo());
        assertEquals("https://www.youtube.com/watch?v=vdA1", videos.get(0).getLinkArtista());
        // The nextPageToken read from the first page is appended as pageToken to fetch the next
        // six, which start with Estrada Velha.
        String token = new org.json.JSONObject(first).getString("nextPageToken");
        List<CardWithVersoes> next = Control.getItemFromYoutubeSearch(JsonUtil.getReponseString(url + "&pageToken=" + token));
        assertEquals(6, next.size());
        assertEquals("Estrada Velha", next.get(0).getTitulo());
    }
}
