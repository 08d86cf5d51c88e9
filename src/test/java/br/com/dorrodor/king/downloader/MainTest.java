/*
 * Robolectric tests for Main's navigation: the drawer's items, the fragment each item places in
 * flContainer, and what the back button does. Back must pop a pushed screen and collapse an
 * expanded player. The tests also check the launch intent that opens the downloads list. tela
 * reads the fragment currently in the container. abrir selects a drawer item through
 * onNavigationItemSelected and then calls Telas.idle, so the fragment transaction is applied
 * before the check.
 */
package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.Fragment;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import br.com.dorrodor.king.downloader.fragmentactivity.Enviar;
import br.com.dorrodor.king.downloader.fragmentactivity.EqualizerFragment;
import br.com.dorrodor.king.downloader.fragmentactivity.FavoritosFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.HistoricoFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.MMusicasFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.MainFragment;
import br.com.dorrodor.king.downloader.fragmentactivity.PlaylistsFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.SearchFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.SobreFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.VideosFrag;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.FragControl;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private static Fragment tela(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    private static void abrir(Main main, int item) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(item));
        Telas.idle(main);
    }

    @Test
    public void startsWithTheDrawerItems() throws Exception {
        Main main = Telas.start();
        Menu menu = main.navigationView.getMenu();
        assertNotNull(main.findViewById(R.id.drawerLayout));
        assertNotNull(menu.findItem(R.id.itemHistorico));
        assertNotNull(menu.findItem(R.id.itemPlaylists));
        assertNotNull(menu.findItem(R.id.itemBaixadas));
        assertNotNull(menu.findItem(R.id.itemMinhasMusicas));
        assertEquals(MainFragment.class, tela(main).getClass());
    }

    @Test
    public void drawerReachesEachScreen() throws Exception {
        Main main = Telas.start();
        int[] items = {R.id.itemPesquisar, R.id.itemHistorico, R.id.itemPlaylists, R.id.itemFavoritos, R.id.itemBaixadas,
                R.id.itemMinhasMusicas, R.id.itemVideos, R.id.itemEqualizador, R.id.itemSobre, R.id.itemEnviar, R.id.itemNavegar};
        Class<?>[] screens = {SearchFrag.class, HistoricoFrag.class, PlaylistsFrag.class, FavoritosFrag.class, MMusicasFrag.class,
                MMusicasFrag.class, VideosFrag.class, EqualizerFragment.class, SobreFrag.class, Enviar.class, MainFragment.class};
        for (int i = 0; i < items.length; i++) {
            abrir(main, items[i]);
            assertEquals(screens[i], tela(main).getClass());
        }
    }

    @Test
    public void backLeavesPushedScreenAndPlayer() throws Exception {
        Main main = Telas.start();
        abrir(main, R.id.itemPesquisar);
        assertEquals(SearchFrag.class, tela(main).getClass());
        main.onBackPressed();
        Telas.idle(main);
        assertEquals(MainFragment.class, tela(main).getClass());

        List<CardWithVersoes> fila = new ArrayList<>();
        CardWithVersoes card = new CardWithVersoes();
        card.setTitulo("Avenida");
        card.setSubTitulo("Lia Santos");
        fila.add(card);
        // The player fragment gets the queue with start index 0 and Constants.MUS, and is shown
        // with Constants.PLAYERFRAG as its item.
        main.itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(main, fila, 0, Constants.MUS, null, false), false, true, false);
        Telas.idle(main);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, main.bottomSheetBehavior.getState());
        main.onBackPressed();
        Telas.idle(main);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, main.bottomSheetBehavior.getState());
        assertEquals(MainFragment.class, tela(main).getClass());
    }

    @Test
    public void downloadsNotificationOpensDownloads() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("verDownloads", "verDownloads");
        Main main = Telas.start(intent);
        Fragment tela = tela(main);
        assertEquals(MMusicasFrag.class, tela.getClass());
        assertTrue(tela.getArguments().getBoolean("playlist"));
        assertEquals(Constants.BAIXADAS + "", tela.getTag());
    }
}
