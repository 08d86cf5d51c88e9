package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import br.com.dorrodor.king.downloader.services.MusicService;
import br.com.dorrodor.king.downloader.database.DataBase;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

/** Playing a track from the home feed. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private static TextView view(Main main, int id) {
        return (TextView) main.player.getView().findViewById(id);
    }

    /** Taps the track in the home feed's top tracks and lets the service start on it. */
    static ServiceController<MusicService> tocar(final Main main, String titulo) throws Exception {
        ServiceController<MusicService> service = Telas.musicService();
        String top = main.getString(R.string.top_musics);
        assertTrue(Telas.esperar(main, () -> Telas.textos(Telas.secao(main.drawerLayout, top), R.id.txtTitle).contains(titulo)));
        assertTrue(Telas.clicar(Telas.secao(main.drawerLayout, top), titulo));
        Telas.idle(main);
        Telas.startCommands(service);
        return service;
    }

    @Test
    public void tappedTrackPlays() throws Exception {
        final Main main = Telas.start();
        final MusicService service = tocar(main, "Manhã de Sol").get();
        assertTrue(Telas.esperar(main, () -> service.isPrepared() && service.isPlaying()));
        assertEquals("Manhã de Sol", service.getMusicPlaying().getTitulo());
        assertNotNull(main.player);
        assertEquals("Manhã de Sol", view(main, R.id.txtTitle).getText().toString());
        assertEquals("Lia Santos", view(main, R.id.txtSubTitle).getText().toString());
        assertTrue(Telas.esperar(main, () -> "Pausar".contentEquals(view(main, R.id.btnPlayPause).getText())));
    }

    @Test
    public void controlsMoveServiceAndScreen() throws Exception {
        final Main main = Telas.start();
        final MusicService service = tocar(main, "Manhã de Sol").get();
        assertTrue(Telas.esperar(main, () -> service.isPlaying()));
        main.player.getView().findViewById(R.id.btnPlayPause).performClick();
        Telas.idle(main);
        assertFalse(service.isPlaying());
        assertEquals("Tocar", view(main, R.id.btnPlayPause).getText().toString());
        main.player.getView().findViewById(R.id.btnNext).performClick();
        assertTrue(Telas.esperar(main, () -> service.isPlaying() && "Primeira Luz".contentEquals(view(main, R.id.txtTitle).getText())));
        assertEquals("Primeira Luz", service.getMusicPlaying().getTitulo());
    }

    @Test
    public void lyricsAreFetchedOnceThenRead() throws Exception {
        final Main main = Telas.start();
        StaticValues.getInstance().getConfiguracao(main).carregarLetra = true;
        tocar(main, "Manhã de Sol");
        final String letra = "Acordo cedo e abro a janela\nO sol entra e a casa canta";
        assertTrue(Telas.esperar(main, () -> Telas.textos(main.player.getView(), R.id.txtLetra).contains(letra)));
        DAO dao = new DAO(main);
        assertEquals(letra, dao.getLetra("Manhã de Sol - Lia Santos").letra);
        assertTrue(dao.getLetra("Manhã de Sol - Lia Santos").temTraducao);
        dao.close();
        new DataBase(main).getWritableDatabase().execSQL("update table_letra set letra = ? where search = ?",
                new Object[]{"Do cache", "Manhã de Sol - Lia Santos"});
        main.player.loadLetra(false);
        assertTrue(Telas.esperar(main, () -> Telas.textos(main.player.getView(), R.id.txtLetra).contains("Do cache")));
    }
}
