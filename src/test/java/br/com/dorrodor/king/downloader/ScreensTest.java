/*
 * Checks on a Robolectric device that each menu pager adapter returns the right fragment class and
 * arguments for each position, that a query typed in the search screen fills its pager with
 * results, and that the history screen lists played songs newest first. Every test first starts
 * Main through Telas.start, whose fragment manager, drawer and views the checks use.
 */
package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.dorrodor.king.downloader.fragmentactivity.ResultadoPesquisa;
import br.com.dorrodor.king.downloader.fragmentactivity.SearchFrag;
import br.com.dorrodor.king.downloader.fragmenttabs.ArtistaTab;
import br.com.dorrodor.king.downloader.fragmenttabs.FavoritasTab;
import br.com.dorrodor.king.downloader.fragmenttabs.FtDownload;
import br.com.dorrodor.king.downloader.fragmenttabs.FtFIle;
import br.com.dorrodor.king.downloader.fragmenttabs.FtMeusVideos;
import br.com.dorrodor.king.downloader.fragmenttabs.FtMinhasMusicas;
import br.com.dorrodor.king.downloader.fragmenttabs.Recomendado;
import br.com.dorrodor.king.downloader.fragmenttabs.TagTab;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.menus.MenuArtista;
import br.com.dorrodor.king.downloader.utils.menus.MenuDiscografia;
import br.com.dorrodor.king.downloader.utils.menus.MenuFavoritas;
import br.com.dorrodor.king.downloader.utils.menus.MenuMain;
import br.com.dorrodor.king.downloader.utils.menus.MenuMeusDownload;
import br.com.dorrodor.king.downloader.utils.menus.MenuMinhasMusicas;
import br.com.dorrodor.king.downloader.utils.menus.MenuTags;
import br.com.dorrodor.king.downloader.utils.menus.MenuVideos;

/** The pager adapters, search and history. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Asserts the page's exact class, then its int argument under key. With a null key the
     * arguments are never dereferenced and value is ignored, so pages created without a Bundle
     * also pass.
     */
    private static void page(Fragment page, Class<?> type, String key, int value) {
        assertEquals(type, page.getClass());
        Bundle args = page.getArguments();
        if (key != null) {
            assertEquals(value, args.getInt(key));
        }
    }

    @Test
    public void adaptersGiveTheirPages() throws Exception {
        Main main = Telas.start();
        FragmentManager fm = main.getSupportFragmentManager();
        // Only idArtista differs between the two cards, and it decides the third tab: -2 gives an
        // ART page while 2 gives PLAYLISTS, as the checks below show.
        CardWithVersoes lastFm = new CardWithVersoes();
        lastFm.idArtista = -2;
        CardWithVersoes deezer = new CardWithVersoes();
        deezer.idArtista = 2;
        MenuArtista artista = new MenuArtista(fm, 3, lastFm);
        page(artista.getItem(0), ArtistaTab.class, "tipo", Constants.MUS);
        page(artista.getItem(1), ArtistaTab.class, "tipo", Constants.ALB);
        page(artista.getItem(2), ArtistaTab.class, "tipo", Constants.ART);
        page(new MenuArtista(fm, 3, deezer).getItem(2), ArtistaTab.class, "tipo", Constants.PLAYLISTS);
        // MenuTags orders its tabs MUS, ART, ALB, unlike MenuArtista's MUS, ALB, ART, and each
        // page also carries the tag string under "tag".
        MenuTags tags = new MenuTags(fm, 3, "rock");
        page(tags.getItem(0), TagTab.class, "tipo", Constants.MUS);
        page(tags.getItem(1), TagTab.class, "tipo", Constants.ART);
        page(tags.getItem(2), TagTab.class, "tipo", Constants.ALB);
        assertEquals("rock", tags.getItem(2).getArguments().getString("tag"));
        MenuDiscografia discografia = new MenuDiscografia(fm, 2, null);
        page(discografia.getItem(0), FtMinhasMusicas.class, "tipo", Constants.MUSDCARD);
        page(discografia.getItem(1), FtMinhasMusicas.class, "tipo", Constants.ALB);
        // A fresh MenuFavoritas is built for each index, and page i carries its own index under
        // "position", 0 through 4.
        for (int i = 0; i < 5; i++) {
            page(new MenuFavoritas(fm, 5).getItem(i), FavoritasTab.class, "position", i);
        }
        MenuMinhasMusicas minhas = new MenuMinhasMusicas(fm, 4);
        page(minhas.getItem(0), FtMinhasMusicas.class, "tipo", Constants.ART);
        page(minhas.getItem(1), FtMinhasMusicas.class, "tipo", Constants.ALB);
        page(minhas.getItem(2), FtMinhasMusicas.class, "tipo", Constants.MUSDCARD);
        // The fourth music tab is an FtFIle rather than an FtMinhasMusicas, and its arguments are
        // not checked.
        page(minhas.getItem(3), FtFIle.class, null, 0);
        MenuMeusDownload downloads = new MenuMeusDownload(fm, 3);
        page(downloads.getItem(0), FtDownload.class, null, 0);
        page(downloads.getItem(1), FtMinhasMusicas.class, "tipo", Constants.ART);
        // The third downloads tab reuses FtMinhasMusicas with tipo 214 and also sets the "donload"
        // flag to true.
        page(downloads.getItem(2), FtMinhasMusicas.class, "tipo", 214);
        assertTrue(downloads.getItem(2).getArguments().getBoolean("donload"));
        page(new MenuVideos(fm, 1).getItem(0), FtMeusVideos.class, null, 0);
        page(new MenuMain(fm, 1).getItem(0), Recomendado.class, null, 0);
        assertEquals(3, tags.getCount());
    }

    @Test
    public void searchShowsResults() throws Exception {
        final Main main = Telas.start();
        // Calls the navigation listener directly with the search menu item. Idle then runs the
        // looper and a layout pass so the fragment is in place before findFragmentByTag looks it
        // up by the SEARCHFRAG constant turned into a string.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemPesquisar));
        Telas.idle(main);
        final SearchFrag search = (SearchFrag) main.getSupportFragmentManager().findFragmentByTag(Constants.SEARCHFRAG + "");
        ((SearchView) search.getView().findViewById(R.id.searchView)).setQuery("vento", true);
        final ViewPager pager = (ViewPager) search.getView().findViewById(R.id.vpPesquisa);
        // Results arrive asynchronously, so esperar polls for up to 15 seconds until a visible
        // txtTitle under the pager reads "Vento Norte".
        assertTrue(Telas.esperar(main, () -> Telas.textos(pager, R.id.txtTitle).contains("Vento Norte")));
        // instantiateItem returns the fragment for tab 0, which must be a ResultadoPesquisa for
        // MUS that carries the typed query under "search".
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        assertEquals(ResultadoPesquisa.class, first.getClass());
        assertEquals(Constants.MUS, first.getArguments().getInt("tipo"));
        assertEquals("vento", first.getArguments().getString("search"));
    }

    @Test
    public void historyShowsNewestFirst() throws Exception {
        Main main = Telas.start();
        DAO dao = new DAO(main);
        // Each title is stored with the string 1000000000000 plus its length: Trovão gets
        // 1000000000006, Avenida 1000000000007 and Onda Azul 1000000000009, so the last one
        // inserted also has the largest value.
        for (String title : new String[]{"Trovão", "Avenida", "Onda Azul"}) {
            CardWithVersoes card = new CardWithVersoes();
            card.setTitulo(title);
            card.setSubTitulo("Artista");
            dao.insertMusicHistorico(card, "" + (1000000000000L + title.length()));
        }
        // The DAO is closed before the history screen is opened through its drawer item.
        dao.close();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemHistorico));
        Telas.idle(main);
        Fragment historico = main.getSupportFragmentManager().findFragmentByTag(Constants.HISTORICOFRAG + "");
        // The whole list is compared, so a missing, duplicated or reordered row fails; newest
        // first gives Onda Azul, Avenida, Trovão.
        assertEquals(java.util.Arrays.asList("Onda Azul", "Avenida", "Trovão"), Telas.textos(historico.getView(), R.id.txtTitle));
    }
}
