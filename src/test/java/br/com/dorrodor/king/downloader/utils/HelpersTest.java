/*
 * Tests helpers on the Robolectric device. DAO must store and read back playlists, songs and
 * lyrics whose text holds quotes and ampersands unchanged. SDCardUtil must list music and video
 * files through the media database registered with FakeMediaStore. Control.setMusicTags must write
 * ID3v2 title, album, artist and cover. The static mp3 helper places copies of one bundled MP3
 * resource on external storage for the last two tests.
 */
package br.com.dorrodor.king.downloader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import br.com.dorrodor.king.downloader.Telas;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.Letra;
import br.com.dorrodor.king.downloader.stubs.FakeMediaStore;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Copies the stand-in's preview MP3 to a file of the device's storage. */
    public static File mp3(String path) throws Exception {
        // The path is relative to external storage. Parent folders are created and an existing
        // file is replaced, so repeated calls with one path keep a single copy.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (InputStream in = HelpersTest.class.getResourceAsStream("/br/com/dorrodor/king/downloader/stubs/preview.mp3")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void quotesSurvivePlaylistsAndLyrics() {
        // The title mixes apostrophes, double quotes, a bare & and a literal &amp;. It must come
        // back character for character, so any escaping or entity decoding in DAO would change it.
        String title = "It's \"Live\" & 'Loud' &amp;";
        CardWithVersoes card = new CardWithVersoes();
        card.setTitulo(title);
        card.setSubTitulo("D'Artista");
        DAO dao = new DAO(context);
        dao.insert("Rock 'n' Roll");
        dao.insertMusic(card, "Rock 'n' Roll");
        // The playlist is found with a ? placeholder and the name passed as argument. The returned
        // card's title is the playlist name, and its getVersoes holds the song inserted into it.
        List<CardWithVersoes> playlists = dao.getPlaylists("where nome_playlist = ?", new String[]{"Rock 'n' Roll"}, true);
        assertEquals("Rock 'n' Roll", playlists.get(0).getTitulo());
        assertEquals(title, playlists.get(0).getVersoes().get(0).getTitulo());

        Letra letra = new Letra();
        letra.letra = title;
        letra.traducao = "\"Tradução\"";
        dao.insertLetra(letra, "busca");
        Letra lida = dao.getLetra("busca");
        dao.close();
        assertEquals(title, lida.letra);
        assertEquals("\"Tradução\"", lida.traducao);
    }

    @Test
    public void musicsComeFromTheMediaDatabase() throws Exception {
        Telas.novoAparelho();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        File song = mp3("Music/song.mp3");
        // Only song.mp3 gets tags, baixada.mp3 stays untagged and clip.mp4 is placed under Movies.
        Control.setMusicTags(song.getAbsolutePath(), "Noite Clara", "Cidade Acesa", "Lia Santos", "", "", null, context);
        mp3("Whatlisten/temp/baixada.mp3");
        mp3("Movies/clip.mp4");

        // With false, both MP3s are returned and the MP4 is not. The untagged file comes first,
        // titled from its file name without extension and with the unknown-artist string. The
        // tagged file follows with its title, artist, album and path.
        List<CardWithVersoes> all = SDCardUtil.getMusics(false, context);
        assertEquals(2, all.size());
        CardWithVersoes first = all.get(0);
        assertEquals("baixada", first.getTitulo());
        assertEquals(context.getString(br.com.dorrodor.king.downloader.R.string.artistas_desconhecido), first.getSubTitulo());
        CardWithVersoes tagged = all.get(1);
        assertEquals("Noite Clara", tagged.getTitulo());
        assertEquals("Lia Santos", tagged.getSubTitulo());
        assertEquals("Cidade Acesa", tagged.albumName);
        assertEquals(song.getAbsolutePath(), tagged.getLink());
        // With true only one of the two is listed. getMusicaNomeEArtista resolves the tagged card
        // to its file path, and getVideos counts the one clip.
        assertEquals(1, SDCardUtil.getMusics(true, context).size());
        assertEquals(song.getAbsolutePath(), SDCardUtil.getMusicaNomeEArtista(context, tagged));
        assertEquals(1, SDCardUtil.getVideos(context).size());
    }

    @Test
    public void musicTagsAreWritten() throws Exception {
        File song = mp3("Whatlisten/temp/tags.mp3");
        Bitmap cover = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // setMusicTags returns the path it wrote, and that path is what gets read back. An 8x8
        // bitmap is enough for a cover to be stored, and it comes back as JPEG.
        String path = Control.setMusicTags(song.getAbsolutePath(), "Vento Norte", "Norte e Sul", "Os Ventos", "", "", cover, context);
        ID3v2 tag = new Mp3File(path).getId3v2Tag();
        assertEquals("Vento Norte", tag.getTitle());
        assertEquals("Norte e Sul", tag.getAlbum());
        assertEquals("Os Ventos", tag.getArtist());
        assertNotNull(tag.getAlbumImage());
        assertEquals("image/jpeg", tag.getAlbumImageMimeType());
    }
}
