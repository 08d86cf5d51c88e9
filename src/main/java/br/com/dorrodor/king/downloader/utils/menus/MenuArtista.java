/*
 * Builds a new ArtistaTab for each page, passing the same artist card and a page type in its
 * arguments. The number of pages is fixed by the caller at construction.
 */
package br.com.dorrodor.king.downloader.utils.menus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import br.com.dorrodor.king.downloader.fragmenttabs.ArtistaTab;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;

/**
 * Pages of an artist: top tracks, albums, then similar artists (Last.fm) or playlists (Deezer).
 */
public class MenuArtista extends FragmentPagerAdapter {
    private final int count;
    private final CardWithVersoes artista;

    public MenuArtista(FragmentManager fm, int count, CardWithVersoes artista) {
        super(fm);
        this.count = count;
        this.artista = artista;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putParcelable("artista", artista);
        // Position 0 gives MUS and 1 gives ALB. Any later position gives ART when idArtista is -2
        // and PLAYLISTS otherwise. For example, position 2 with idArtista 5 gives PLAYLISTS.
        args.putInt("tipo", position == 0 ? Constants.MUS : position == 1 ? Constants.ALB
                : artista.idArtista == -2 ? Constants.ART : Constants.PLAYLISTS);
        ArtistaTab fragment = new ArtistaTab();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        // Every position from 2 up receives the same third page type.
        return count;
    }
}
