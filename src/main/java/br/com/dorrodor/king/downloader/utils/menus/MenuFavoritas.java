/*
 * Builds each favourites page as a new FavoritasTab whose only argument is its pager index. Every
 * page is the same class, so this adapter and FavoritasTab must agree on what each index means.
 */
package br.com.dorrodor.king.downloader.utils.menus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.dorrodor.king.downloader.fragmenttabs.FavoritasTab;

/**
 * Pages of the favourites: songs, playlists, genres, artists and albums.
 */
public class MenuFavoritas extends FragmentPagerAdapter {
    private final int count;

    public MenuFavoritas(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // The page index is the only thing that tells the pages apart.
        args.putInt("position", position);
        FavoritasTab fragment = new FavoritasTab();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
