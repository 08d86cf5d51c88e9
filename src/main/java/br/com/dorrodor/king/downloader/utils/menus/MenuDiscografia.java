/*
 * Builds the pages of a pager for one artist's music on the device. Each page is a new fragment
 * from FragControl, filtered to the artista given at construction. The number of pages is the
 * count the caller passes, not derived from the choice below.
 */
package br.com.dorrodor.king.downloader.utils.menus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.dorrodor.king.downloader.models.Artista;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.FragControl;

/**
 * Pages of an artist on the device: its songs and its albums.
 */
public class MenuDiscografia extends FragmentPagerAdapter {
    private final int count;
    private final Artista artista;

    public MenuDiscografia(FragmentManager fm, int count, Artista artista) {
        super(fm);
        this.count = count;
        this.artista = artista;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 gives the MUSDCARD list and every later position the ALB list, so with a
        // count of 3 the last two pages would both list albums.
        return FragControl.getFtMinhasMusicas(position == 0 ? Constants.MUSDCARD : Constants.ALB, false, artista);
    }

    @Override
    public int getCount() {
        return count;
    }
}
