/*
 * Builds every page of a tag screen as a new TagTab. Each page gets the same tag string and a
 * "tipo" taken from its position, so the pages differ only by that type.
 */
package br.com.dorrodor.king.downloader.utils.menus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.dorrodor.king.downloader.fragmenttabs.TagTab;
import br.com.dorrodor.king.downloader.utils.Constants;

/**
 * Pages of a Last.fm tag: top tracks, artists and albums.
 */
public class MenuTags extends FragmentPagerAdapter {
    /**
     * Returned as is by getCount and never checked against the three types chosen below.
     */
    private final int count;
    private final String tag;

    public MenuTags(FragmentManager fm, int count, String tag) {
        super(fm);
        this.count = count;
        this.tag = tag;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putString("tag", tag);
        // 0 gives MUS, 1 gives ART, and 2 or any higher index gives ALB.
        args.putInt("tipo", position == 0 ? Constants.MUS : position == 1 ? Constants.ART : Constants.ALB);
        TagTab fragment = new TagTab();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
