/*
 * Maps each index of the device-music pager to a fragment from FragControl. Three list pages share
 * one factory call that differs only by type constant, and index 3 is a file browser opened with
 * no folder.
 */
package br.com.dorrodor.king.downloader.utils.menus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.FragControl;

/**
 * Pages of the music on the device: artists, albums, songs and the file browser.
 */
public class MenuMinhasMusicas extends FragmentPagerAdapter {
    private final int count;

    public MenuMinhasMusicas(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // This test must come before the nested choice below, which would otherwise send index 3
        // to the MUSDCARD list.
        if (position == 3) {
            return FragControl.getFtFile(null);
        }
        // 0 gives ART and 1 gives ALB; 2 and any index above 3 give MUSDCARD, and no artist filter
        // is passed.
        return FragControl.getFtMinhasMusicas(position == 0 ? Constants.ART : position == 1 ? Constants.ALB : Constants.MUSDCARD, false, null);
    }

    @Override
    public int getCount() {
        return count;
    }
}
