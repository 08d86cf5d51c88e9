/*
 * Drives downloads under Robolectric from the request to the file on disk. The test builds a
 * DownloadService and wires it into the app with Telas.startComDownloads. Each test then asks for
 * a download by a long press, a toolbar action or Control.download, and calls Telas.startCommands
 * before waiting on the service. Results are checked in the service's terminados and errados maps,
 * keyed by title and artist joined by a space. They are also checked in the MP3s written under
 * Whatlisten/temp, whose ID3 tags mp3agic reads back, and on the downloads screen. A slow local
 * HTTP server lets a transfer be paused or cancelled midway.
 */
package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.mpatric.mp3agic.Mp3File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;

import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.services.DownloadService;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;

/** Downloads, from a row's long press or an album's "download all" to the downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Files are named "title - artist - album.mp3"; for example, the track Avenida by Lia Santos
     * from Cidade Acesa lands at Whatlisten/temp/Avenida - Lia Santos - Cidade Acesa.mp3.
     */
    private static File baixada(String nome) {
        return new File(Environment.getExternalStorageDirectory(), "Whatlisten/temp/" + nome + ".mp3");
    }

    @Test
    public void longPressDownloadsATaggedTrack() throws Exception {
        // The test creates the service itself rather than leaving it to Android, so it can read
        // the service's maps directly.
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        final Main main = Telas.startComDownloads(downloads);
        String top = main.getString(R.string.top_musics);
        assertTrue(Telas.esperar(main, () -> Telas.segurar(Telas.mostrar(main, top), "Manhã de Sol")));
        // The long press opens an options dialog, and the first item is the one that leads to the
        // download checked below.
        android.support.v7.app.AlertDialog opcoes = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        opcoes.getListView().performItemClick(null, 0, 0);
        Telas.startCommands(downloads);
        final File mp3 = baixada("Manhã de Sol - Lia Santos - Luz da Manhã");
        // One finished entry is all that is waited for; the tags and the notification are read
        // only after it appears.
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.size() == 1));
        Mp3File tags = new Mp3File(mp3.getAbsolutePath());
        assertEquals("Manhã de Sol", tags.getId3v2Tag().getTitle());
        assertEquals("Lia Santos", tags.getId3v2Tag().getArtist());
        assertEquals("Luz da Manhã", tags.getId3v2Tag().getAlbum());
        // The cover image is embedded in the ID3 tag along with the text fields.
        assertNotNull(tags.getId3v2Tag().getAlbumImage());
        // With true, the app's own listing returns this downloaded file as its first song.
        assertEquals("Manhã de Sol", SDCardUtil.getMusics(true, main).get(0).getTitulo());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 8764 is still posted once the download has ended.
        assertNotNull(shadowOf(manager).getNotification(8764));
    }

    @Test
    public void lastFmRowDownloadsTheConvertedVideo() throws Exception {
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        final Main main = Telas.startComDownloads(downloads);
        // The row comes from the rock tag page rather than the home feed, and the saved file still
        // carries the album Aurora in its name and tag.
        main.itemClicado(-1, 728, FragControl.getTagFlag("rock"), true, false, true);
        Telas.idle(main);
        final View tag = main.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView();
        assertTrue(Telas.esperar(main, () -> Telas.segurar(tag, "Estrada Velha")));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Telas.startCommands(downloads);
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.size() == 1));
        Mp3File tags = new Mp3File(baixada("Estrada Velha - Banda Aurora - Aurora").getAbsolutePath());
        assertEquals("Estrada Velha", tags.getId3v2Tag().getTitle());
        assertEquals("Aurora", tags.getId3v2Tag().getAlbum());
    }

    @Test
    public void youTubeSongReadBackFromTheCacheDownloadsTheConvertedVideo() throws Exception {
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        // The first start loads the Em alta row and waits until "Vento Norte" is shown in it.
        final Main primeira = Telas.startComDownloads(downloads);
        final String emAlta = primeira.getString(R.string.emAlta);
        assertTrue(Telas.esperar(primeira, () -> Telas.textoView(Telas.mostrar(primeira, emAlta), "Vento Norte") != null));
        // opened again, the app reads the row from its cache
        final Main main = Telas.startComDownloads(downloads);
        // The long press is made on this second Main, whose row was read back from the cache.
        assertTrue(Telas.esperar(main, () -> Telas.segurar(Telas.mostrar(main, emAlta), "Vento Norte")));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Telas.startCommands(downloads);
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.size() == 1));
        Mp3File tags = new Mp3File(baixada("Vento Norte - Os Ventos - Norte e Sul").getAbsolutePath());
        assertEquals("Vento Norte", tags.getId3v2Tag().getTitle());
    }

    @Test
    public void paidAlbumDownloadsEveryTrack() throws Exception {
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        final Main main = Telas.startComDownloads(downloads);
        Telas.logarPago(main);
        CardWithVersoes album = new CardWithVersoes();
        album.setTitulo("Luz da Manhã");
        album.setSubTitulo("Lia Santos");
        // This album id, together with ALBNET, makes the screen list the album's tracks, two of
        // which are waited for below.
        album.idAlbum = 11;
        main.itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(album, null, Constants.ALBNET), true, false, true);
        Telas.idle(main);
        final Fragment disco = main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        assertTrue(Telas.esperar(main, () -> Telas.textos(disco.getView(), R.id.txtTitle).contains("Café Quente")));
        ((Toolbar) disco.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemDownload, 0);
        Telas.startCommands(downloads);
        // Both of the album's tracks must finish, each written under its own name.
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.size() == 2));
        assertTrue(baixada("Manhã de Sol - Lia Santos - Luz da Manhã").exists());
        assertTrue(baixada("Café Quente - Lia Santos - Luz da Manhã").exists());
    }

    /**
     * A track card with only its title, artist, album name and link set; the link can be a web
     * address or a local path.
     */
    private static CardWithVersoes musica(String titulo, String artista, String album, String link) {
        CardWithVersoes card = new CardWithVersoes();
        card.setTitulo(titulo);
        card.setSubTitulo(artista);
        card.albumName = album;
        card.setLink(link);
        return card;
    }

    /** An MP3 that this test serves slowly, 1 kB at a time, so that its download can be cancelled midway. */
    private static String lento() throws Exception {
        // The MP3 comes from the test resources, so this helper needs no network access.
        final byte[] mp3 = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(
                DownloadsTest.class.getResource("/br/com/dorrodor/king/downloader/stubs/preview.mp3").toURI()));
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is read
        // back when the URL is built.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is announced in the headers up front, so the client sees an ordinary
            // complete response that just arrives slowly.
            ex.sendResponseHeaders(200, mp3.length);
            try (java.io.OutputStream out = ex.getResponseBody()) {
                // Sends 1024-byte chunks with a 40 ms pause after each, so a 50,000-byte file goes
                // out in 49 chunks over about two seconds.
                for (int i = 0; i < mp3.length; i += 1024) {
                    // Math.min trims the last chunk to what is left, 848 bytes in the 50,000-byte
                    // example.
                    out.write(mp3, i, Math.min(1024, mp3.length - i));
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool gives each request its own thread, so one slow response never holds up a
        // second download from the same server.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/lento.mp3";
    }

    @Test
    public void runningDownloadPausesResumesAndTakesTheConvertersAnswer() throws Exception {
        final ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        final Main main = Telas.startComDownloads(downloads);
        final File parte = baixada("Vento Sul - Os Ventos - Norte e Sul");
        // The request goes through the app's own entry point, with the slow server's address as
        // the link.
        br.com.dorrodor.king.downloader.utils.Control.download(musica("Vento Sul", "Os Ventos", "Norte e Sul", lento()), main, 0);
        Telas.startCommands(downloads);
        // Waiting for the first bytes on disk makes sure the pause below hits a transfer that is
        // already running.
        assertTrue(Telas.esperar(main, () -> parte.length() > 0));
        // paused, the transfer stops and what it wrote goes
        downloads.withIntent(new Intent().putExtra(Constants.PLAYPAUSEDOWNLOAD, "Vento Sul Os Ventos")).startCommand(0, 2);
        assertTrue(Telas.esperar(main, () -> !parte.exists()));
        // After half a second the file must still be gone, so a transfer that kept writing would
        // show up here.
        Thread.sleep(500);
        assertFalse(parte.exists());
        // resumed, it is written again; the converter's answer names its file as a plain path
        downloads.withIntent(new Intent().putExtra(Constants.PLAYPAUSEDOWNLOAD, "Vento Sul Os Ventos")).startCommand(0, 3);
        assertTrue(Telas.esperar(main, () -> parte.length() > 0));
        // The task is fetched before the broadcast, so the state check reads the object the
        // service held at that moment.
        br.com.dorrodor.king.downloader.utils.DownloadTask tarefa = downloads.get().downloadList.get("Vento Sul Os Ventos");
        // The converter status and its output are sent as a broadcast, with the output given as
        // the plain path of the partly written file.
        main.sendBroadcast(new Intent("br.com.dorrodor.action.job_status_changed")
                .putExtra("ConverterService:JobStatus", 2).putExtra("ConverterService:JobOutput", parte.getPath()));
        Telas.idle(main);
        // The task takes on the same status value that the broadcast carried.
        assertEquals(2, tarefa.state);
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.containsKey("Vento Sul Os Ventos")));
    }

    @Test
    public void downloadsScreenShowsCancelsAndListsTheFiles() throws Exception {
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        final Main main = Telas.startComDownloads(downloads);
        // the device's storage: 100 blocks, 25 of them free
        ShadowStatFs.registerStats(br.com.dorrodor.king.downloader.utils.helper.StaticValues.getInstance().getConfiguracao(main).path_download, 100, 25, 25);
        // The downloads screen is opened before any request, so the running row appears on it
        // while the transfer goes on.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemBaixadas));
        Telas.idle(main);
        final File parte = baixada("Vento Sul - Os Ventos - Norte e Sul");
        br.com.dorrodor.king.downloader.utils.Control.download(musica("Vento Sul", "Os Ventos", "Norte e Sul", lento()), main, 0);
        Telas.startCommands(downloads);
        // the screen redraws its rows every second
        assertTrue(Telas.esperar(main, () -> {
            // Each poll advances the main looper by one second, so the screen's once-a-second
            // redraw can run between checks.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            return parte.length() > 0 && Telas.textoView(main.drawerLayout, "Vento Sul - Os Ventos") != null;
        }));
        ((View) Telas.textoView(main.drawerLayout, "Vento Sul - Os Ventos").getParent().getParent()).findViewById(R.id.ivClose).performClick();
        assertTrue(Telas.esperar(main, () -> !parte.exists()));
        // The same track is requested again once the cancelled file is gone, and this time it must
        // run to the end.
        br.com.dorrodor.king.downloader.utils.Control.download(musica("Vento Sul", "Os Ventos", "Norte e Sul", lento()), main, 0);
        Telas.startCommands(downloads);
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.containsKey("Vento Sul Os Ventos")));
        assertEquals("Vento Sul", new Mp3File(parte.getAbsolutePath()).getId3v2Tag().getTitle());

        br.com.dorrodor.king.downloader.utils.Control.download(musica("Avenida", "Lia Santos", "Cidade Acesa", "https://cdns-preview-1.dzcdn.net/stream/104.mp3"), main, 0);
        Telas.startCommands(downloads);
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.size() == 2));
        assertTrue(baixada("Avenida - Lia Santos - Cidade Acesa").exists());

        // The screen is opened again so that its storage bars are built with both finished files
        // present.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemBaixadas));
        Telas.idle(main);
        final Fragment tela = main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        final ViewPager pager = (ViewPager) tela.getView().findViewById(R.id.pager);
        assertTrue(Telas.textos(tela.getView(), R.id.txtUsado).get(0).endsWith(main.getString(R.string.usado)));
        // 300 kB used and 100 kB free: the used bar is three times the free one
        int livre = tela.getView().findViewById(R.id.llFree).getWidth();
        assertTrue(livre > 0);
        // A tolerance of 3 pixels allows for rounding when the widths are laid out.
        assertEquals(3 * livre, tela.getView().findViewById(R.id.llUsed).getWidth(), 3);
        // Page index 2 of the downloads pager is the list of downloaded songs.
        pager.setCurrentItem(2);
        assertTrue(Telas.esperar(main, () -> Telas.textos(pager, R.id.txtTitle).contains("Avenida")));

        // one at a time (the seeded settings): a song already on the device ends at once, and the
        // waiting song runs once the failed one ends
        String local = br.com.dorrodor.king.downloader.utils.HelpersTest.mp3("Music/mare.mp3").getAbsolutePath();
        br.com.dorrodor.king.downloader.utils.Control.download(musica("Maré Baixa", "DJ Maré", "Ondas", local), main, 0);
        br.com.dorrodor.king.downloader.utils.Control.download(musica("Trovão", "Banda Aurora", "Aurora", "https://drive.google.com/uc?id=NADA&export=download"), main, 0);
        br.com.dorrodor.king.downloader.utils.Control.download(musica("Noite Clara", "Lia Santos", "Cidade Acesa", "https://cdns-preview-1.dzcdn.net/stream/103.mp3"), main, 0);
        Telas.startCommands(downloads);
        // All three states must hold together: the local song finished, the failing link in
        // errados, and the third song finished after it.
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.containsKey("Maré Baixa DJ Maré")
                && downloads.get().errados.containsKey("Trovão Banda Aurora")
                && downloads.get().terminados.containsKey("Noite Clara Lia Santos")));
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemBaixadas));
        Telas.idle(main);
        final View baixadas = main.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView();
        // An error row's title is the erro_download string followed by "title - artist".
        final String erro = main.getString(R.string.erro_download) + "Trovão - Banda Aurora";
        assertTrue(Telas.esperar(main, () -> Telas.textos(baixadas, R.id.txtTitle).contains(erro)));
        // the downloads tab, let go by the pager and shown again, lists its rows again
        ViewPager abas = (ViewPager) baixadas.findViewById(R.id.pager);
        // Jumping without animation makes each change take effect at once, before the idle below.
        abas.setCurrentItem(2, false);
        Telas.idle(main);
        abas.setCurrentItem(0, false);
        Telas.idle(main);
        assertTrue(Telas.textos(baixadas, R.id.txtTitle).contains(erro));
        View linha = (View) Telas.textoView(baixadas, erro).getParent().getParent();
        // The retry icon sits in the same row as the error title.
        linha.findViewById(R.id.ivTryAgain).performClick();
        Intent novamente;
        // Start intents are read one after another until one carries "espera"; that one also names
        // the failed key under "tryAgain".
        do {
            novamente = Telas.iniciado(DownloadService.class);
        } while (!novamente.hasExtra("espera"));
        assertEquals("Trovão Banda Aurora", novamente.getStringExtra("tryAgain"));
    }
}
