/*
 * A pager whose pages are all a new FtMeusVideos, whatever their position, so the caller's count
 * alone sets how many tabs appear.
 */
package br.com.dorrodor.king.downloader.utils.menus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.dorrodor.king.downloader.fragmenttabs.FtMeusVideos;

/**
 * Pages of the videos: the ones on the device.
 */
public class MenuVideos extends FragmentPagerAdapter {
    private final int count;

    public MenuVideos(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is ignored, so with a count above 1 every page shows the same kind of list.
        return new FtMeusVideos();
    }

    @Override
    public int getCount() {
        return count;
    }
}
