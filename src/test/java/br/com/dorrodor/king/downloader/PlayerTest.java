package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ServiceController;

import br.com.dorrodor.king.downloader.fragmentactivity.SearchFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.VersoesFrag;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.services.MusicService;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.database.DataBase;
import br.com.dorrodor.king.downloader.utils.DAO;

/** Playing a track from the home feed. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The cast means every id passed here must name a TextView or a subclass, such as the
     * play/pause button; any other view throws ClassCastException.
     */
    private static TextView view(Main main, int id) {
        return (TextView) main.player.getView().findViewById(id);
    }

    /** Taps the track in the home feed's top tracks and lets the service start on it. */
    static ServiceController<MusicService> tocar(final Main main, String titulo) throws Exception {
        // The service is registered for binding before the tap, so the bind the tap causes gets
        // this instance.
        ServiceController<MusicService> service = Telas.musicService();
        String top = main.getString(R.string.top_musics);
        // While the feed is still loading, mostrar may return null, and clicar then throws;
        // esperar counts that as not yet and tries again.
        assertTrue(Telas.esperar(main, () -> Telas.clicar(Telas.mostrar(main, top), titulo)));
        Telas.idle(main);
        // Start intents exist only after the tap has run on the main looper, so they are handed
        // over after the idle.
        Telas.startCommands(service);
        return service;
    }

    @Test
    public void tappedTrackPlays() throws Exception {
        final Main main = Telas.start();
        final MusicService service = tocar(main, "Maré Alta").get();
        assertTrue(Telas.esperar(main, () -> service.isPrepared() && service.isPlaying()));
        assertEquals("Maré Alta", service.getMusicPlaying().getTitulo());
        assertNotNull(main.player);
        assertEquals("Maré Alta", view(main, R.id.txtTitle).getText().toString());
        assertEquals("DJ Maré", view(main, R.id.txtSubTitle).getText().toString());
        // The label follows the player's state, so it is waited for rather than read once.
        assertTrue(Telas.esperar(main, () -> "Pausar".contentEquals(view(main, R.id.btnPlayPause).getText())));
        android.app.NotificationManager manager = (android.app.NotificationManager) main.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // apply inflates the expanded notification layout into real views so its text, icon and
        // click handlers can be read; if no notification has id 7870, this throws a
        // NullPointerException.
        android.view.View notificacao = shadowOf(manager).getNotification(7870).bigContentView.apply(main.getApplicationContext(), null);
        assertEquals("Maré Alta", ((TextView) notificacao.findViewById(R.id.txtTitle)).getText().toString());
        // getCreatedFromResId tells which drawable was set: the pause icon while playing.
        assertEquals(R.drawable.ic_pause_circle_filled_white_48dp,
                shadowOf(((android.widget.ImageView) notificacao.findViewById(R.id.ivPlayPause)).getDrawable()).getCreatedFromResId());
        // After apply, a button gets a click listener only if the notification gave it one.
        for (int botao : new int[]{R.id.ivPrevious, R.id.ivPlayPause, R.id.ivNext, R.id.ivClose, R.id.ivShare}) {
            assertTrue(notificacao.findViewById(botao).hasOnClickListeners());
        }
    }

    @Test
    public void searchedSongPlaysTheConvertedVideo() throws Exception {
        final Main main = Telas.start();
        ServiceController<MusicService> controller = Telas.musicService();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemPesquisar));
        Telas.idle(main);
        final android.view.View busca = main.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView();
        ((android.support.v7.widget.SearchView) busca.findViewById(R.id.searchView)).setQuery("vento", true);
        assertTrue(Telas.esperar(main, () -> Telas.clicar(busca, "Vento Norte")));
        Telas.idle(main);
        Telas.startCommands(controller);
        final MusicService service = controller.get();
        assertTrue(Telas.esperar(main, () -> service.isPrepared() && service.isPlaying()));
        assertEquals("Vento Norte", view(main, R.id.txtTitle).getText().toString());
        // The link played is under the musics path of the mp3 service, not the search result's own
        // link.
        assertTrue(service.getMusicPlaying().getLink().startsWith("https://mp3-service.example/musics/"));
    }

    @Test
    public void songWithNoVideoSaysNothingFound() throws Exception {
        // The card has only a title and subtitle. It is written before Main starts, so the history
        // screen lists it.
        CardWithVersoes perdida = new CardWithVersoes();
        perdida.setTitulo("Canção Perdida");
        perdida.setSubTitulo("Ninguém");
        DAO dao = new DAO(RuntimeEnvironment.getApplication());
        dao.insertMusicHistorico(perdida, "1");
        dao.close();
        final Main main = Telas.start();
        ServiceController<MusicService> controller = Telas.musicService();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemHistorico));
        Telas.idle(main);
        // There is no wait here: the history row must be shown after a single idle.
        assertTrue(Telas.clicar(main.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView(), "Canção Perdida"));
        Telas.idle(main);
        Telas.startCommands(controller);
        assertTrue(Telas.esperar(main, () -> main.getString(R.string.nada_encontrado).equals(ShadowToast.getTextOfLatestToast())));
        // Nothing may start playing after the failed lookup.
        assertFalse(controller.get().isPlaying());
    }

    @Test
    public void controlsMoveServiceAndScreen() throws Exception {
        final Main main = Telas.start();
        ServiceController<MusicService> controller = tocar(main, "Manhã de Sol");
        final MusicService service = controller.get();
        assertTrue(Telas.esperar(main, () -> service.isPlaying()));
        main.player.getView().findViewById(R.id.btnPlayPause).performClick();
        Telas.idle(main);
        // The pause takes effect on the service within the same idle.
        assertFalse(service.isPlaying());
        assertEquals("Tocar", view(main, R.id.btnPlayPause).getText().toString());
        // Next is pressed while paused, and the new song must play anyway.
        main.player.getView().findViewById(R.id.btnNext).performClick();
        assertTrue(Telas.esperar(main, () -> service.isPlaying() && "Primeira Luz".contentEquals(view(main, R.id.txtTitle).getText())));
        assertEquals("Primeira Luz", service.getMusicPlaying().getTitulo());
        // the similar tracks are the new song's (rock), not the first one's (pop)
        final android.view.View paginas = main.player.getView().findViewById(R.id.vpLetra);
        assertTrue(Telas.esperar(main, () -> Telas.textos(paginas, R.id.txtTitle).contains("Trovão")));
        // This is checked only after the new list has arrived, so an empty list cannot pass.
        assertFalse(Telas.textos(paginas, R.id.txtTitle).contains("Café Quente"));

        // turning the device keeps the song and the mini player
        main.setBottomSheetHidden();
        // tela holds the controller of the last Main started; recreate destroys it and builds a
        // new one, as a rotation does.
        final Main girada = Telas.tela.recreate().get();
        // The recreated Main binds again, and its start intents reach the same service.
        Telas.startCommands(controller);
        assertTrue(Telas.esperar(girada, () -> "Primeira Luz".contentEquals(view(girada, R.id.txtTitle).getText())));
        assertTrue(service.isPlaying());
        assertEquals("Primeira Luz", service.getMusicPlaying().getTitulo());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, girada.bottomSheetBehavior.getState());
    }

    @Test
    public void lyricsAreFetchedOnceThenRead() throws Exception {
        final Main main = Telas.start();
        tocar(main, "Manhã de Sol");
        final String letra = "Acordo cedo e abro a janela\nO sol entra e a casa canta";
        assertTrue(Telas.esperar(main, () -> Telas.textos(main.player.getView(), R.id.txtLetra).contains(letra)));
        DAO dao = new DAO(main);
        // The lyric is stored under the key "title - artist".
        assertEquals(letra, dao.getLetra("Manhã de Sol - Lia Santos").letra);
        assertTrue(dao.getLetra("Manhã de Sol - Lia Santos").temTraducao);
        dao.close();
        // With the stored row changed, a reload that shows "Do cache" proves the text was read
        // from the table.
        new DataBase(main).getWritableDatabase().execSQL("update table_letra set letra = ? where search = ?",
                new Object[]{"Do cache", "Manhã de Sol - Lia Santos"});
        main.player.loadLetra(false);
        assertTrue(Telas.esperar(main, () -> Telas.textos(main.player.getView(), R.id.txtLetra).contains("Do cache")));
    }

    @Test
    public void chosenLyricReplacesTheText() throws Exception {
        final Main main = Telas.start();
        tocar(main, "Manhã de Sol");
        assertTrue(Telas.esperar(main, () -> Telas.clicar(main.player.getView(), "Buscar letra")));
        Telas.idle(main);
        final SearchFrag busca = (SearchFrag) main.getSupportFragmentManager().findFragmentByTag(Constants.SEARCHFRAG + "");
        busca.searchView.setQuery("primeira luz", true);
        assertTrue(Telas.esperar(main, () -> Telas.clicar(busca.getView(), "Primeira Luz")));
        final String escolhida = "Primeira luz no horizonte\nA estrada chama outra vez";
        assertTrue(Telas.esperar(main, () -> Telas.textos(main.player.getView(), R.id.txtLetra).contains(escolhida)));
        // After a lyric is chosen, the sheet stays open and the search screen is removed.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.bottomSheetBehavior.getState());
        assertNull(main.getSupportFragmentManager().findFragmentByTag(Constants.SEARCHFRAG + ""));
    }

    @Test
    public void queueWrapsShufflesLoopsSeeksAndTakesNotificationButtons() throws Exception {
        final Main main = Telas.start();
        ServiceController<MusicService> controller = tocar(main, "Manhã de Sol");
        final MusicService service = controller.get();
        assertTrue(Telas.esperar(main, service::isPrepared));
        // Previous from Manhã de Sol lands on Noite Clara, and next from there comes back, so the
        // queue wraps at both ends.
        main.player.getView().findViewById(R.id.btnPrevious).performClick();
        assertTrue(Telas.esperar(main, () -> service.isPrepared() && "Noite Clara".contentEquals(view(main, R.id.txtTitle).getText())));
        // This is the intent the notification's next button sends. Each startCommand here uses its
        // own startId.
        controller.withIntent(new Intent().putExtra(Constants.NEXT, Constants.NEXT)).startCommand(0, 2);
        assertTrue(Telas.esperar(main, () -> service.isPrepared() && "Manhã de Sol".contentEquals(view(main, R.id.txtTitle).getText())));

        SeekBar progresso = (SeekBar) main.player.getView().findViewById(R.id.sbProgress);
        progresso.setProgress(1500);
        // setProgress alone does not seek; the seek happens when tracking stops, so that callback
        // is called by hand.
        shadowOf(progresso).getOnSeekBarChangeListener().onStopTrackingTouch(progresso);
        // The check allows 100 below the 1500 that was set.
        assertTrue(service.getCurrentPosition() >= 1400);
        main.player.getView().findViewById(R.id.btnAleatorio).performClick();
        main.player.getView().findViewById(R.id.btnLoop).performClick();
        assertTrue(service.isAleatorio());
        assertTrue(service.isLoop());

        SeekBar volume = (SeekBar) main.player.getView().findViewById(R.id.sbVolume);
        volume.setProgress(40);
        // fromUser is true here, as for a finger drag. A progress of 40 is stored as volume 0.4
        // (40 / 100) once tracking stops.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 40, true);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        assertEquals(0.4f, main.getSharedPreferences(Constants.APP_PREFERENCE, 0).getFloat("volume_W", 1f), 0.001);

        // Each PLAYPAUSE intent toggles: this one pauses, the next resumes, and the one after
        // pauses again.
        controller.withIntent(new Intent().putExtra(Constants.PLAYPAUSE, Constants.PLAYPAUSE)).startCommand(0, 3);
        Telas.idle(main);
        assertFalse(service.isPlaying());
        // resumed, the player keeps the device awake; paused from the notification, no longer
        controller.withIntent(new Intent().putExtra(Constants.PLAYPAUSE, Constants.PLAYPAUSE)).startCommand(0, 4);
        assertTrue(service.isPlaying());
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.withIntent(new Intent().putExtra(Constants.PLAYPAUSE, Constants.PLAYPAUSE)).startCommand(0, 5);
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());
        // another app ducks the sound for a while: the pause stays
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }

    @Test
    public void streamThatNeverPlaysIsAskedOnceMore() throws Exception {
        final java.util.concurrent.atomic.AtomicInteger pedidos = new java.util.concurrent.atomic.AtomicInteger();
        // Port 0 takes any free loopback port. The real port is read back when the link is built.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            pedidos.incrementAndGet();
            // The body is labelled audio/mpeg but is not audio, so every play attempt fails. The
            // content length matches the bytes sent.
            byte[] lixo = "no audio here".getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, lixo.length);
            ex.getResponseBody().write(lixo);
            ex.close();
        });
        server.start();
        try {
            final Main main = Telas.start();
            ServiceController<MusicService> controller = Telas.musicService();
            CardWithVersoes musica = new CardWithVersoes();
            musica.setTitulo("Ruído");
            musica.setSubTitulo("Ninguém");
            musica.setLink("http://127.0.0.1:" + server.getAddress().getPort() + "/ruido.mp3");
            java.util.List<CardWithVersoes> lista = new java.util.ArrayList<>();
            lista.add(musica);
            main.itemClicado(-1, Constants.PLAYERFRAG, br.com.dorrodor.king.downloader.utils.FragControl.getPlayerFrag(main, lista, 0,
                    Constants.MUS, null, false), false, true, false);
            Telas.idle(main);
            Telas.startCommands(controller);
            // the player's clock runs 5 s: the first failure asks for the link again, the second ends there
            for (int i = 0; i < 100; i++) {
                // 100 rounds of 50 ms advance the player's clock by 5000 ms (5 s); the sleeps give
                // the player's threads real time.
                org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // Exactly two requests means one retry after the first failure and none after the
            // second.
            assertEquals(2, pedidos.get());
        } finally {
            // The server is stopped even when an assertion fails, so its port does not stay open.
            server.stop(0);
        }
    }

    @Test
    public void equaliserPresetAppliesIsSavedAndComesBack() throws Exception {
        final Main main = Telas.start();
        ServiceController<MusicService> controller = tocar(main, "Manhã de Sol");
        final MusicService service = controller.get();
        assertTrue(Telas.esperar(main, () -> service.isPrepared() && service.mEqualizer != null));
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemEqualizador));
        Telas.idle(main);
        Spinner presets = (Spinner) main.findViewById(R.id.eq_preset_spinner);
        // A real touch is used rather than performClick, so the toggle and spinner must be laid
        // out with a size.
        Telas.tocar(main, main.findViewById(R.id.equalizerToggle));
        Telas.tocar(main, presets);
        android.widget.ListView escolhas = org.robolectric.shadows.ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Popup row 4 selects preset 3. The second Main shows that saved preset again as spinner
        // position 4.
        escolhas.performItemClick(escolhas.getChildAt(4), 4, escolhas.getItemIdAtPosition(4));
        Telas.idle(main);
        assertEquals(3, service.mEqualizer.getCurrentPreset());
        DAO dao = new DAO(main);
        assertEquals(3, dao.equalizerSettings().mCurPreset);
        dao.close();

        // the next song's player has a session of its own, and the saved preset acts on it
        int sessao = service.audioSessionId;
        controller.withIntent(new Intent().putExtra(Constants.NEXT, Constants.NEXT)).startCommand(0, 2);
        assertTrue(Telas.esperar(main, () -> service.isPrepared() && !"Manhã de Sol".equals(service.getMusicPlaying().getTitulo())));
        assertNotEquals(sessao, service.audioSessionId);
        assertEquals(3, service.mEqualizer.getCurrentPreset());

        // This Main is built without Telas.start, so it reads the settings the first one saved.
        Main outra = Robolectric.buildActivity(Main.class).setup().get();
        outra.onNavigationItemSelected(outra.navigationView.getMenu().findItem(R.id.itemEqualizador));
        Telas.idle(outra);
        assertEquals(4, ((Spinner) outra.findViewById(R.id.eq_preset_spinner)).getSelectedItemPosition());
    }

    @Test
    public void versionsListTheSongsOtherRecordings() throws Exception {
        final Main main = Telas.start();
        ServiceController<MusicService> controller = tocar(main, "Manhã de Sol");
        final MusicService service = controller.get();
        assertTrue(Telas.esperar(main, service::isPrepared));
        main.player.getView().findViewById(R.id.btnVersoes).performClick();
        assertTrue(Telas.esperar(main, () -> main.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof VersoesFrag));
        final VersoesFrag versoes = (VersoesFrag) main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        assertTrue(Telas.esperar(main, () -> Telas.textos(versoes.getView(), R.id.txtTitle).contains("Manhã de Sol")
                && Telas.textos(versoes.getView(), R.id.txtSubTitle).contains("Lia Santos")));
        assertTrue(Telas.clicar(versoes.getView(), "Manhã de Sol"));
        Telas.idle(main);
        Telas.startCommands(controller);
        // Choosing a version replaces the queue with that single song, and the versions screen
        // stays open.
        assertTrue(Telas.esperar(main, () -> service.isPrepared() && service.getMusicList().size() == 1));
        assertEquals("Manhã de Sol", service.getMusicPlaying().getTitulo());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContainer) instanceof VersoesFrag);
    }
}
