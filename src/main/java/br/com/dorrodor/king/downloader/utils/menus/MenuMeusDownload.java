package br.com.dorrodor.king.downloader.utils.menus;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.dorrodor.king.downloader.fragmenttabs.FtDownload;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.FragControl;

/**
 * Pages of the downloads: the running ones, then the downloaded artists and songs.
 */
public class MenuMeusDownload extends FragmentPagerAdapter {
    /**
     * The number of pages; position 0 is the running downloads, position 1 the artists, and any
     * higher position the songs.
     */
    private final int count;

    public MenuMeusDownload(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        // The running downloads have their own fragment rather than a list from FragControl.
        if (position == 0) {
            return new FtDownload();
        }
        // 214: the downloaded songs, kept apart from the device's songs
        return FragControl.getFtMinhasMusicas(position == 1 ? Constants.ART : 214, true, null);
    }

    @Override
    public int getCount() {
        return count;
    }
}
