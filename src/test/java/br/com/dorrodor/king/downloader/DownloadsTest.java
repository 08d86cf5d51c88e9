package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertEquals;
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

    private static File baixada(String nome) {
        return new File(Environment.getExternalStorageDirectory(), "Whatlisten/temp/" + nome + ".mp3");
    }

    /** Hands the intents that started DownloadService to the running service. */
    private static void entregar(ServiceController<DownloadService> downloads) {
        Intent intent;
        while ((intent = Telas.comando(DownloadService.class)) != null) {
            downloads.withIntent(intent).startCommand(0, 1);
        }
    }

    @Test
    public void longPressDownloadsATaggedTrack() throws Exception {
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        final Main main = Telas.startComDownloads(downloads);
        String top = main.getString(R.string.top_musics);
        assertTrue(Telas.esperar(main, () -> Telas.textos(Telas.mostrar(main, top), R.id.txtTitle).contains("Manhã de Sol")));
        Telas.segurar(Telas.mostrar(main, top), "Manhã de Sol");
        android.support.v7.app.AlertDialog opcoes = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        opcoes.getListView().performItemClick(null, 0, 0);
        entregar(downloads);
        final File mp3 = baixada("Manhã de Sol - Lia Santos - Luz da Manhã");
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.size() == 1));
        Mp3File tags = new Mp3File(mp3.getAbsolutePath());
        assertEquals("Manhã de Sol", tags.getId3v2Tag().getTitle());
        assertEquals("Lia Santos", tags.getId3v2Tag().getArtist());
        assertEquals("Luz da Manhã", tags.getId3v2Tag().getAlbum());
        assertNotNull(tags.getId3v2Tag().getAlbumImage());
        assertEquals("Manhã de Sol", SDCardUtil.getMusics(true, main).get(0).getTitulo());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(8764));
    }

    @Test
    public void lastFmRowDownloadsTheConvertedVideo() throws Exception {
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        final Main main = Telas.startComDownloads(downloads);
        main.itemClicado(-1, 728, FragControl.getTagFlag("rock"), true, false, true);
        Telas.idle(main);
        final View tag = main.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView();
        assertTrue(Telas.esperar(main, () -> Telas.segurar(tag, "Estrada Velha")));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        entregar(downloads);
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.size() == 1));
        Mp3File tags = new Mp3File(baixada("Estrada Velha - Banda Aurora - Aurora").getAbsolutePath());
        assertEquals("Estrada Velha", tags.getId3v2Tag().getTitle());
        assertEquals("Aurora", tags.getId3v2Tag().getAlbum());
    }

    @Test
    public void paidAlbumDownloadsEveryTrack() throws Exception {
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        final Main main = Telas.startComDownloads(downloads);
        Telas.logarPago(main);
        CardWithVersoes album = new CardWithVersoes();
        album.setTitulo("Luz da Manhã");
        album.setSubTitulo("Lia Santos");
        album.idAlbum = 11;
        main.itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(album, null, Constants.ALBNET), true, false, true);
        Telas.idle(main);
        final Fragment disco = main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        assertTrue(Telas.esperar(main, () -> Telas.textos(disco.getView(), R.id.txtTitle).contains("Café Quente")));
        ((Toolbar) disco.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemDownload, 0);
        entregar(downloads);
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.size() == 2));
        assertTrue(baixada("Manhã de Sol - Lia Santos - Luz da Manhã").exists());
        assertTrue(baixada("Café Quente - Lia Santos - Luz da Manhã").exists());
    }

    @Test
    public void downloadsScreenShowsCancelsAndListsTheFiles() throws Exception {
        ServiceController<DownloadService> downloads = Robolectric.buildService(DownloadService.class).create();
        final Main main = Telas.startComDownloads(downloads);
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemBaixadas));
        Telas.idle(main);
        CardWithVersoes card = new CardWithVersoes();
        card.setTitulo("Avenida");
        card.setSubTitulo("Lia Santos");
        card.albumName = "Cidade Acesa";
        card.setLink("https://cdns-preview-1.dzcdn.net/stream/104.mp3");
        br.com.dorrodor.king.downloader.utils.Control.download(card, main, 0);
        entregar(downloads);
        assertTrue(Telas.esperar(main, () -> downloads.get().terminados.size() == 1));
        assertTrue(baixada("Avenida - Lia Santos - Cidade Acesa").exists());

        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemBaixadas));
        Telas.idle(main);
        final Fragment tela = main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        final ViewPager pager = (ViewPager) tela.getView().findViewById(R.id.pager);
        assertTrue(Telas.textos(tela.getView(), R.id.txtUsado).get(0).endsWith(main.getString(R.string.usado)));
        pager.setCurrentItem(2);
        assertTrue(Telas.esperar(main, () -> Telas.textos(pager, R.id.txtTitle).contains("Avenida")));

        CardWithVersoes falha = new CardWithVersoes();
        falha.setTitulo("Trovão");
        falha.setSubTitulo("Banda Aurora");
        falha.albumName = "Aurora";
        falha.setLink("https://drive.google.com/uc?id=NADA&export=download");
        br.com.dorrodor.king.downloader.utils.Control.download(falha, main, 0);
        entregar(downloads);
        assertTrue(Telas.esperar(main, () -> downloads.get().errados.containsKey("Trovão Banda Aurora")));
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemBaixadas));
        Telas.idle(main);
        final View baixadas = main.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView();
        final String erro = main.getString(R.string.erro_download) + "Trovão - Banda Aurora";
        assertTrue(Telas.esperar(main, () -> Telas.textos(baixadas, R.id.txtTitle).contains(erro)));
        View linha = (View) Telas.textoView(baixadas, erro).getParent().getParent();
        linha.findViewById(R.id.ivTryAgain).performClick();
        Intent novamente;
        do {
            novamente = Telas.iniciado(DownloadService.class);
        } while (!novamente.hasExtra("espera"));
        assertEquals("Trovão Banda Aurora", novamente.getStringExtra("tryAgain"));
    }
}
