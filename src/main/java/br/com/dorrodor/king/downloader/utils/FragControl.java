/*
 * Builds the app's fragments through static factory methods. Each one packs its parameters into a
 * new Bundle under fixed string keys, attaches it with setArguments and returns the new instance.
 * The receiving fragment must read the same keys, so renaming a key here breaks that fragment at
 * run time, not at compile time. The player factory works differently: it shares state through the
 * StaticValues singleton and the Main activity's player and musicService fields. It creates a
 * PlayerFrag only when either of those is missing and otherwise updates the existing player in
 * place.
 */
package br.com.dorrodor.king.downloader.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.fragmentactivity.ArtistaFlag2;
import br.com.dorrodor.king.downloader.fragmentactivity.DiscografiaFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.Items;
import br.com.dorrodor.king.downloader.fragmentactivity.MMusicasFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.MusicasPlaylist;
import br.com.dorrodor.king.downloader.fragmentactivity.Navegador;
import br.com.dorrodor.king.downloader.fragmentactivity.PlayerFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.ResultadoPesquisa;
import br.com.dorrodor.king.downloader.fragmentactivity.SearchFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.TagFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.VideoPlayer;
import br.com.dorrodor.king.downloader.fragmenttabs.Apps;
import br.com.dorrodor.king.downloader.fragmenttabs.FragmentLetra;
import br.com.dorrodor.king.downloader.fragmenttabs.FtFIle;
import br.com.dorrodor.king.downloader.fragmenttabs.FtMinhasMusicas;
import br.com.dorrodor.king.downloader.models.Album;
import br.com.dorrodor.king.downloader.models.Artista;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.Letra;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.util.ArrayList;
import java.util.List;

public class FragControl {

    /**
     * The card goes under "itemDownload" and the artist under "artista", while tipo is passed
     * through unchanged for DiscografiaFrag to read.
     */
    public static DiscografiaFrag getDiscografiaFrag(CardWithVersoes musica, Artista artista, int tipo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("itemDownload", musica);
        bundle.putParcelable("artista", artista);
        bundle.putInt("tipo", tipo);
        DiscografiaFrag fragment = new DiscografiaFrag();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Items getItems(int tipo, List<CardWithVersoes> cards) {
        Bundle bundle = new Bundle();
        // The cast requires the passed list to be an ArrayList at run time, because any other List
        // implementation throws ClassCastException here before the fragment exists. A null list
        // casts without error and is stored as null.
        bundle.putParcelableArrayList("musics", (ArrayList<? extends Parcelable>) cards);
        bundle.putInt("tipo", tipo);
        Items fragment = new Items();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Apps getApps(boolean showToolbar) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("mostrarTb", showToolbar);
        Apps fragment = new Apps();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * The position parameter is stored under "tipo" and showToolbar under "donload", so the keys
     * the fragment reads do not match these parameter names.
     */
    public static FtMinhasMusicas getFtMinhasMusicas(int position, boolean showToolbar, Artista artista) {
        Bundle bundle = new Bundle();
        bundle.putInt("tipo", position);
        bundle.putParcelable("artista", artista);
        bundle.putBoolean("donload", showToolbar);
        FtMinhasMusicas fragmentMinhasMusicas = new FtMinhasMusicas();
        fragmentMinhasMusicas.setArguments(bundle);
        return fragmentMinhasMusicas;
    }

    /**
     * Returns a new PlayerFrag only when the activity has no player or no music service yet.
     * Otherwise it reconfigures the existing player and returns null, so callers must handle a
     * null result and must not try to add it as a fragment. The context must be a Main instance,
     * or the cast throws ClassCastException.
     */
    public static PlayerFrag getPlayerFrag(Context context, List<CardWithVersoes> cards, int position, int quemChama, String newLinkPosition, boolean bindService) {
        PlayerFrag fragment = null;
        // A null or empty list leaves the previously stored StaticValues queue in place. For
        // example, passing an empty list with position 3 targets index 3 of the old queue.
        if (cards != null && cards.size() > 0) {
            StaticValues.getInstance().setMusics(cards);
        }
        Main activity = (Main) context;
        if (activity.player == null || activity.musicService == null) {

            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putInt("quemChama", quemChama);
            args.putString("newLinkPosition", newLinkPosition);
            args.putBoolean("bindService", bindService);

            fragment = new PlayerFrag();
            fragment.setArguments(args);
            // Storing the new fragment on the activity makes later calls take the reuse branch
            // once musicService is also set.
            activity.player = fragment;
        } else {
            activity.player.position = position;
            activity.player.quemChama = quemChama;
            activity.player.bindService = bindService;
            // Reads the queue back from StaticValues rather than from cards, so the empty-input
            // case still gets the stored list.
            activity.player.setMusicList(StaticValues.getInstance().musics);
            activity.player.newLinkPosition = newLinkPosition;
            // When no service bind is requested, playback starts directly on the running service
            // with the shared queue at the requested position.
            if (!bindService) {
                AlertUtil.log("musicListFrag", "" + StaticValues.getInstance().musics.size());
                activity.musicService.passarMusica(StaticValues.getInstance().musics, position, false, false, true);
            }
        }
        return fragment;
    }

    public static TagFrag getTagFlag(String tag) {
        TagFrag fragment = new TagFrag();
        Bundle bundle = new Bundle();
        // Concatenating with "" turns a null tag into the four-character string "null" instead of
        // storing null.
        bundle.putString("tag", "" + tag);
        fragment.setArguments(bundle);
        return fragment;
    }


    public static ArtistaFlag2 getArtistaFlag2(CardWithVersoes artista, boolean inverter) {
        ArtistaFlag2 artistaFlag2 = new ArtistaFlag2();
        Bundle bundle = new Bundle();
        bundle.putParcelable("artista", artista);
        bundle.putBoolean("inverter", inverter);
        artistaFlag2.setArguments(bundle);
        return artistaFlag2;
    }

    public static MMusicasFrag getMMusicasFrag(boolean playlist) {
        MMusicasFrag fragment = new MMusicasFrag();
        Bundle args = new Bundle();
        args.putBoolean("playlist", playlist);
        fragment.setArguments(args);
        return fragment;
    }

    public static MusicasPlaylist getMusicasPlaylist(Album album, List<CardWithVersoes> cardMusica, CardWithVersoes playlist, int position, boolean tipoPlaylist) {
        MusicasPlaylist fragment = new MusicasPlaylist();
        Bundle args = new Bundle();
        args.putParcelable("album", album);
        args.putBoolean("tipoPlaylist", tipoPlaylist);
        // The same ArrayList cast rule applies to cardMusica, and the album, the playlist card and
        // the position all travel together in one Bundle.
        args.putParcelableArrayList("cardList", (ArrayList<? extends Parcelable>) cardMusica);
        args.putParcelable("playlist", playlist);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    public static SearchFrag getSearchFrag(boolean searchLetra, int tagPosition) {
        SearchFrag fragment = new SearchFrag();
        Bundle bundle = new Bundle();
        bundle.putBoolean("searchLetra", searchLetra);
        bundle.putInt("position", tagPosition);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The page number goes under the short key "p", alongside the result list, the search text and
     * tipo.
     */
    public static ResultadoPesquisa getResultadoPesquisa(int tipo, List<CardWithVersoes> resultadoPesquisa, String search, int page) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("resultadoPesquisa", (ArrayList<? extends Parcelable>) resultadoPesquisa);
        bundle.putString("search", search);
        bundle.putInt("p", page);
        bundle.putInt("tipo", tipo);
        ResultadoPesquisa fragment = new ResultadoPesquisa();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static FragmentLetra getFragmentLetra(int tab, Letra letra, int position){
        Bundle b = new Bundle();
        b.putInt("tab", tab);
        b.putInt("position", position);
        b.putParcelable("letra", letra);
        FragmentLetra f = new FragmentLetra();
        f.setArguments(b);
        return f;
    }

    /**
     * The search text is stored under "search" for Navegador, and the initial null assignment is
     * replaced before it is used.
     */
    public static Fragment getWebFrag(String search) {
        Fragment frag = null;
        Bundle b = new Bundle();
        b.putString("search", search);
        frag = new Navegador();
        frag.setArguments(b);
        return frag;
    }

    /**
     * The argument named search is stored under the key "path", and that is the key FtFIle
     * receives.
     */
    public static Fragment getFtFile(String search) {
        Fragment frag = null;
        Bundle b = new Bundle();
        b.putString("path", search);
        frag = new FtFIle();
        frag.setArguments(b);
        return frag;
    }

    /**
     * The tab parameter is stored under "position", and the video list has the same ArrayList cast
     * requirement as the other list factories.
     */
    public static Fragment getVideoPlayer(int tab, List<CardWithVersoes> ytList){
        Fragment frag = new VideoPlayer();
        Bundle b = new Bundle();
        b.putInt("position", tab);
        b.putParcelableArrayList("videos", (ArrayList<? extends Parcelable>) ytList);
        frag.setArguments(b);
        return frag;
    }
}
