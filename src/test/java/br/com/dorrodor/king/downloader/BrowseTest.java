/*
 * Drives the app under Robolectric through browsing: the home feed and its rows, paged lists, tag,
 * genre, artist and album pages, search and history. Data the app reads at launch is written
 * through DAO and the shared preferences before Telas.start, so that seeding must come first.
 * Screens are then opened either by calling Main directly or by clicking views, and the current
 * screen is always the fragment in the main container. Asynchronous results are awaited with
 * Telas.esperar on a condition, and Telas.idle is run after each navigation before the new screen
 * is read.
 */
package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import br.com.dorrodor.king.downloader.fragmentactivity.ArtistaFlag2;
import br.com.dorrodor.king.downloader.fragmentactivity.DiscografiaFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.GeneroFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.Items;
import br.com.dorrodor.king.downloader.fragmentactivity.TagFrag;
import br.com.dorrodor.king.downloader.fragmenttabs.Recomendado;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.MainItem;
import br.com.dorrodor.king.downloader.services.DownloadService;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;

/** Browsing and searching, from the start, on the stand-in server's data. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The screen changes with each navigation, so it is looked up again each time rather than kept
     * in a variable.
     */
    private static Fragment tela(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    /**
     * List contains compares whole strings, so a partial title never matches; only views with the
     * given id on the current screen are searched.
     */
    private static boolean mostra(Main main, String texto, int id) {
        return Telas.textos(tela(main).getView(), id).contains(texto);
    }

    /**
     * Runs the menu action directly, without opening the overflow menu. The screen's view must
     * already exist, or getView returns null.
     */
    private static void clicarMenu(Fragment screen, int toolbarId, int item) {
        Toolbar toolbar = (Toolbar) screen.getView().findViewById(toolbarId);
        toolbar.getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Reads the row titles from the home adapter's list, so a row counts even when it is not laid
     * out on screen.
     */
    private static List<String> secoes(Recomendado home) {
        List<String> titulos = new ArrayList<>();
        for (MainItem item : home.adapterMain.mainItems) {
            titulos.add(item.title);
        }
        return titulos;
    }

    @Test
    public void homeFeedShowsItsRowsAndOpensThem() throws Exception {
        // These preferences and rows are written before Telas.start so that the home feed's first
        // load can see them.
        Context context = RuntimeEnvironment.getApplication();
        // A comma-ended tag list. The feed is later expected to show "ROCK", while the TagFrag it
        // opens gets "rock".
        context.getSharedPreferences(Constants.APP_PREFERENCE, 0).edit().putString("tags", "pop,rock,").apply();
        CardWithVersoes sugestao = new CardWithVersoes();
        sugestao.setTitulo("Vozes do Rio");
        sugestao.setSubTitulo("Coral do Sol");
        DAO dao = new DAO(context);
        // The recommended list gets a blank card and a named one, and the named card also goes
        // into history, so the same title can appear in two rows.
        dao.insertMusicRecomendado(Arrays.asList(new CardWithVersoes(), sugestao));
        dao.insertMusicHistorico(sugestao, "1");
        dao.close();

        final Main main = Telas.start();
        // FragmentPagerAdapter tags its fragments "android:switcher:" plus the pager id and the
        // position, so this finds the page at position 0, which MenuMain makes a Recomendado.
        final Recomendado home = (Recomendado) tela(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        final List<String> secoes = Arrays.asList("Em alta", "Top músicas", "Recomendado", "Histórico");
        // This is one condition, so the wait ends only when the four sections, the ROCK tag and a
        // row of type 654 are all present together.
        assertTrue(Telas.esperar(main, () -> secoes(home).containsAll(secoes) && Telas.textos(home.getView(), R.id.txtTag).contains("ROCK")
                && home.adapterMain.mainItems.stream().anyMatch(item -> item.tipo == 654)));
        // the app offers load when the user reaches the end of the feed
        final RecyclerView linhas = (RecyclerView) home.getView().findViewById(R.id.recyclerView);
        // Reaching the last row is what the next check relies on to make the "Instale estes apps"
        // section appear.
        linhas.scrollToPosition(home.adapterMain.getItemCount() - 1);
        assertTrue(Telas.esperar(main, () -> secoes(home).contains("Instale estes apps")));
        // The click sits inside the wait, so it is retried until the Top músicas row exists and
        // its "see more" view accepts the click.
        assertTrue(Telas.esperar(main, () -> Telas.mostrar(main, "Top músicas").findViewById(R.id.txtVerMais).performClick()));
        Telas.idle(main);
        assertEquals(Items.class, tela(main).getClass());
        assertTrue(mostra(main, "Manhã de Sol", R.id.txtTitle));
        // Back returns to the feed, and scrolling to the top brings the tag row back into view so
        // that the ROCK label can be clicked.
        main.onBackPressed();
        linhas.scrollToPosition(0);
        Telas.idle(main);
        assertTrue(Telas.clicar(tela(main).getView(), "ROCK"));
        Telas.idle(main);
        assertEquals(TagFrag.class, tela(main).getClass());
        // The tag reaches TagFrag in lower case even though the feed showed it as ROCK.
        assertEquals("rock", tela(main).getArguments().getString("tag"));
    }

    /** The titles a list holds once scrolling to its end no longer adds any; lista finds the list as shown now. */
    private static List<String> aoFim(Main main, java.util.concurrent.Callable<View> lista) throws Exception {
        // A one-slot array, because the lambdas can only capture final variables yet must hand
        // back the list they find.
        final RecyclerView[] mostrada = new RecyclerView[1];
        int antes;
        // Each pass scrolls to the last row and repeats while the count grows. For example, 10
        // rows scrolled to row 9 may become 20, so the loop runs again; a pass that stays at 20
        // ends it.
        do {
            // Looked up again on every pass, so a list rebuilt by paging is never read through a
            // stale reference.
            assertTrue(Telas.esperar(main, () -> (mostrada[0] = (RecyclerView) lista.call()) != null));
            antes = mostrada[0].getAdapter().getItemCount();
            mostrada[0].scrollToPosition(antes - 1);
            // Forty rounds of idling the main looper with 25 ms sleeps, about one second in all,
            // give the background page loads time to post their rows.
            for (int i = 0; i < 40; i++) {
                Telas.idle(main);
                Thread.sleep(25);
            }
            assertTrue(Telas.esperar(main, () -> (mostrada[0] = (RecyclerView) lista.call()) != null));
        } while (mostrada[0].getAdapter().getItemCount() != antes);
        // The titles come from the adapter's private mListMostrado field by reflection. Renaming
        // that field, or storing anything other than CardWithVersoes in it, breaks this helper.
        java.lang.reflect.Field itens = mostrada[0].getAdapter().getClass().getDeclaredField("mListMostrado");
        itens.setAccessible(true);
        List<String> titulos = new ArrayList<>();
        for (CardWithVersoes card : (List<CardWithVersoes>) itens.get(mostrada[0].getAdapter())) {
            titulos.add(card.getTitulo());
        }
        return titulos;
    }

    /**
     * A list with one repeat has a distinct count one short of its size and fails the first check;
     * a list with a missing title fails on its size. The list itself is the message of each check.
     */
    private static void umaVez(List<String> titulos, int quantos, String... presentes) {
        assertEquals(titulos.toString(), quantos, new java.util.HashSet<>(titulos).size());
        assertEquals(titulos.toString(), quantos, titulos.size());
        assertTrue(titulos.toString(), titulos.containsAll(Arrays.asList(presentes)));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void listsPageOnWithoutRepeatsOrGaps() throws Exception {
        final Main main = Telas.start();
        main.itemClicado(-1, 728, FragControl.getTagFlag("rock"), true, false, true);
        assertTrue(Telas.esperar(main, () -> mostra(main, "Trovão", R.id.txtTitle)));
        // The rock tag list pages out to exactly four distinct titles.
        umaVez(aoFim(main, () -> tela(main).getView().findViewById(R.id.recyclerView)), 4, "Primeira Luz", "Trovão");
        main.onBackPressed();
        Telas.idle(main);

        // ranks 7 to 14 follow the first 6
        umaVez(aoFim(main, () -> Telas.mostrar(main, "Top músicas").findViewById(R.id.rvRecomendado)), 14, "Estrada Velha", "Vozes do Rio");
        // The Em alta full list, reached through "see more", must also page out to 14 titles with
        // no repeats.
        assertTrue(Telas.esperar(main, () -> Telas.mostrar(main, "Em alta").findViewById(R.id.txtVerMais).performClick()));
        Telas.idle(main);
        assertEquals(Items.class, tela(main).getClass());
        umaVez(aoFim(main, () -> tela(main).getView().findViewById(R.id.recyclerView)), 14, "Onda Azul", "Vozes do Rio");
        main.onBackPressed();
        Telas.idle(main);
        assertTrue(Telas.esperar(main, () -> Telas.mostrar(main, "Top músicas").findViewById(R.id.txtVerMais).performClick()));
        Telas.idle(main);
        // Opened from its row, the full Top músicas list must hold the same 14 titles that the row
        // showed when paged to its end.
        umaVez(aoFim(main, () -> tela(main).getView().findViewById(R.id.recyclerView)), 14, "Estrada Velha", "Vozes do Rio");
    }

    @Test
    public void tagPageListsAndKeepsOtherFavouriteTags() throws Exception {
        final Main main = Telas.start();
        // Another tag is already a favourite, so the test can check that adding and removing "pop"
        // leaves it untouched.
        main.getSharedPreferences(Constants.APP_PREFERENCE, 0).edit().putString("tags_fav", "k-pop,").apply();
        main.itemClicado(-1, 728, FragControl.getTagFlag("pop"), true, false, true);
        Telas.idle(main);
        final TagFrag tag = (TagFrag) tela(main);
        assertTrue(Telas.esperar(main, () -> mostra(main, "Manhã de Sol", R.id.txtTitle)));
        clicarMenu(tag, R.id.tbMainMenu, R.id.itemAddFav);
        // The same menu item toggles: the first click appends "pop," after the existing tags, and
        // the second removes only that entry.
        assertEquals("k-pop,pop,", main.getSharedPreferences(Constants.APP_PREFERENCE, 0).getString("tags_fav", null));
        clicarMenu(tag, R.id.tbMainMenu, R.id.itemAddFav);
        assertEquals("k-pop,", main.getSharedPreferences(Constants.APP_PREFERENCE, 0).getString("tags_fav", null));
    }

    @Test
    public void genrePageListsArtistsAndRadios() throws Exception {
        final Main main = Telas.start();
        CardWithVersoes rock = new CardWithVersoes();
        rock.setSubTitulo("Rock");
        // The genre card is passed as a Parcelable under "genero"; its subtitle and lancado are
        // the only fields set.
        rock.lancado = "152";
        GeneroFrag genero = new GeneroFrag();
        Bundle args = new Bundle();
        args.putParcelable("genero", rock);
        genero.setArguments(args);
        main.itemClicado(-1, Constants.GENEROFRAG, genero, true, false, false);
        // The first page lists rows that show the artist name in the subtitle view.
        assertTrue(Telas.esperar(main, () -> mostra(main, "Os Ventos", R.id.txtSubTitle)));
        ((android.support.v4.view.ViewPager) genero.getView().findViewById(R.id.pager)).setCurrentItem(1);
        assertTrue(Telas.esperar(main, () -> Telas.textoView(genero.getView(), "Rádio Rock") != null));
        // turned, the radios stay radios
        final Main girada = Telas.tela.recreate().get();
        assertTrue(Telas.esperar(girada, () -> Telas.clicar(tela(girada).getView(), "Rádio Rock")));
        Telas.idle(girada);
        // Clicking a radio opens a DiscografiaFrag, whose list then shows the radio's tracks.
        assertEquals(DiscografiaFrag.class, tela(girada).getClass());
        assertTrue(Telas.esperar(girada, () -> mostra(girada, "Vento Norte", R.id.txtTitle)));
    }

    @Test
    public void searchKeepsEverySection() throws Exception {
        final Main main = Telas.start();
        // An MP3 is placed under Music before the search, so the section for songs in memory has a
        // file on the device to match.
        br.com.dorrodor.king.downloader.utils.HelpersTest.mp3("Music/vento.mp3");
        // Opens search the same way the navigation drawer would.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemPesquisar));
        Telas.idle(main);
        ((android.support.v7.widget.SearchView) tela(main).getView().findViewById(R.id.searchView)).setQuery("vento", true);
        // The wait ends only when a result row and both section labels are all shown.
        assertTrue(Telas.esperar(main, () -> mostra(main, "Vento Norte", R.id.txtTitle)
                && mostra(main, main.getString(R.string.mais_musics), R.id.txtLabel)
                && mostra(main, main.getString(R.string.musicas_da_memoria), R.id.txtLabel)));
        // the playlists tab lists the playlists the text finds
        ((android.support.v7.widget.SearchView) tela(main).getView().findViewById(R.id.searchView)).setQuery("rock", true);
        final android.support.v4.view.ViewPager abas = (android.support.v4.view.ViewPager) tela(main).getView().findViewById(R.id.vpPesquisa);
        // Moves to pager index 3 first, then waits for a playlist title to appear there.
        abas.setCurrentItem(3);
        assertTrue(Telas.esperar(main, () -> Telas.textoView(abas, "Rock Nacional") != null));
    }

    @Test
    public void artistByNameFavouriteAddsAndRemoves() throws Exception {
        final Main main = Telas.start();
        CardWithVersoes artista = new CardWithVersoes();
        artista.setTitulo("Banda Aurora");
        artista.setSubTitulo("Banda Aurora");
        // The artist card carries only its name, set as both title and subtitle.
        main.itemClicado(-1, Constants.ARTISTAFRAG, FragControl.getArtistaFlag2(artista, false), true, false, true);
        Telas.idle(main);
        final ArtistaFlag2 tela = (ArtistaFlag2) tela(main);
        assertTrue(Telas.esperar(main, () -> mostra(main, "Primeira Luz", R.id.txtTitle)));
        // The same menu item toggles. The first click stores one favourite artist, and the second
        // removes it, as read back through DAO with an empty first argument.
        clicarMenu(tela, R.id.tbMainMenu, R.id.itemAddFav);
        DAO dao = new DAO(main);
        assertEquals(1, dao.getArtistaFavorito("", null).size());
        clicarMenu(tela, R.id.tbMainMenu, R.id.itemAddFav);
        assertEquals(0, dao.getArtistaFavorito("", null).size());
        dao.close();
        ((android.support.v4.view.ViewPager) tela.getView().findViewById(R.id.pager)).setCurrentItem(2);
        assertTrue(Telas.esperar(main, () -> mostra(main, "Os Ventos", R.id.txtSubTitle)));
    }

    @Test
    public void albumTracksAndPaidDownloadAll() throws Exception {
        final Main main = Telas.start();
        CardWithVersoes album = new CardWithVersoes();
        album.setTitulo("Aurora");
        album.setSubTitulo("Banda Aurora");
        album.idAlbum = -1;
        main.itemClicado(-1, Constants.DISCOGRAFIAFRAG, FragControl.getDiscografiaFrag(album, null, Constants.ALBNET), true, false, true);
        Telas.idle(main);
        final Fragment disco = tela(main);
        assertTrue(Telas.esperar(main, () -> mostra(main, "Trovão", R.id.txtTitle)));
        // The album screen's menu lives on R.id.toolbar, unlike the tag and artist screens, which
        // use R.id.tbMainMenu.
        clicarMenu(disco, R.id.toolbar, R.id.itemAddFav);
        DAO dao = new DAO(main);
        assertEquals(1, dao.getAlbumFavorito("", null).size());
        dao.close();
        // Without a paid login, "download all" starts no DownloadService.
        clicarMenu(disco, R.id.toolbar, R.id.itemDownload);
        assertNull(Telas.iniciado(DownloadService.class));

        // After Telas.logarPago, the same action starts the service with all three tracks in its
        // "espera" list.
        Telas.logarPago(main);
        clicarMenu(disco, R.id.toolbar, R.id.itemDownload);
        Intent download = Telas.iniciado(DownloadService.class);
        assertEquals(3, download.getParcelableArrayListExtra("espera").size());
    }

    @Test
    public void historyListsWhatThePlayerPlayed() throws Exception {
        final Main main = Telas.start();
        // Two tracks are played in turn, and the service must be prepared before it moves on to
        // the next.
        final br.com.dorrodor.king.downloader.services.MusicService service = PlayerTest.tocar(main, "Manhã de Sol").get();
        assertTrue(Telas.esperar(main, service::isPrepared));
        service.next();
        assertTrue(Telas.esperar(main, () -> service.isPrepared() && "Primeira Luz".equals(service.getMusicPlaying().getTitulo())));
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemHistorico));
        Telas.idle(main);
        List<String> titulos = new ArrayList<>(Telas.textos(tela(main).getView(), R.id.txtTitle));
        // History lists the most recent track first.
        assertEquals(Arrays.asList("Primeira Luz", "Manhã de Sol"), titulos);
    }
}
