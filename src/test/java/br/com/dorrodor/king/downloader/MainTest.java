package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertNotNull;

import android.support.design.widget.NavigationView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startsWithTheDrawerItems() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.navView)).getMenu();
        assertNotNull(main.findViewById(R.id.drawerLayout));
        assertNotNull(menu.findItem(R.id.itemHistorico));
        assertNotNull(menu.findItem(R.id.itemPlaylists));
        assertNotNull(menu.findItem(R.id.itemBaixadas));
        assertNotNull(menu.findItem(R.id.itemMinhasMusicas));
    }
}
