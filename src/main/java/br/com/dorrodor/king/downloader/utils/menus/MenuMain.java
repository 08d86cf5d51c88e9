/*
 * Builds the browse pager's pages: page 0 is a Recomendado, and each later page is a TabInicio
 * given its own position as its only input.
 */
package br.com.dorrodor.king.downloader.utils.menus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.dorrodor.king.downloader.fragmenttabs.Recomendado;
import br.com.dorrodor.king.downloader.fragmenttabs.TabInicio;

/**
 * Pages of the browse screen: the home feed, then the chart tabs.
 */
public class MenuMain extends FragmentPagerAdapter {
    private final int count;

    public MenuMain(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // With a count of 4, positions 1, 2 and 3 give TabInicio(1), TabInicio(2) and
        // TabInicio(3).
        return position == 0 ? new Recomendado() : new TabInicio(position);
    }

    @Override
    public int getCount() {
        return count;
    }
}
