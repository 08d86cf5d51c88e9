/*
 * Robolectric tests for the user's own content: playlists, the favourites tabs, the device's music
 * by artist, album, song and folder, and the videos list. Most tests also check what survives a
 * rotation. nomear fills and confirms the latest name dialog, and menu fires an item in one row's
 * toolbar. linha climbs from a title view to its row, and opcoes and segurar read the options of
 * the long-press dialog. Files are written with HelpersTest.mp3 and tagged with
 * Control.setMusicTags. Results are checked on disk, through DAO, or in the shown titles.
 */
package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import br.com.dorrodor.king.downloader.fragmentactivity.ArtistaFlag2;
import br.com.dorrodor.king.downloader.fragmentactivity.MMusicasFrag;
import br.com.dorrodor.king.downloader.fragmentactivity.MusicasPlaylist;
import br.com.dorrodor.king.downloader.fragmentactivity.VideoPlayer;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.HelpersTest;

/** Playlists, favourites, and the music and videos on the device. */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    private static Fragment tela(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
    }

    private static void abrir(Main main, int item) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(item));
        Telas.idle(main);
    }

    /** Types the name into the name dialog and confirms it. */
    private static Dialog nomear(Main main, String nome) {
        // The latest dialog is taken, so nomear must be called right after whatever opened the
        // name dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtPergunta)).setText(nome);
        dialog.findViewById(R.id.btnPronto).performClick();
        Telas.idle(main);
        return dialog;
    }

    /**
     * Fires the menu item in the toolbar inside that row, as a tap on the row's overflow item
     * would.
     */
    private static void menu(View linha, int toolbar, int item) {
        ((Toolbar) linha.findViewById(toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * Two getParent steps lead from the title's TextView to the row holding its toolbar; this
     * relies on the row layout keeping that nesting.
     */
    private static View linha(View tela, String titulo) {
        return (View) Telas.textoView(tela, titulo).getParent().getParent();
    }

    @Test
    public void playlistsAreMadeFilledPlayedRenamedAndDeleted() throws Exception {
        final Main main = Telas.start();
        abrir(main, R.id.itemPlaylists);
        ((Toolbar) tela(main).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemAddPlayList, 0);
        nomear(main, "Viagem");
        assertTrue(Telas.textos(tela(main).getView(), R.id.txtTitle).contains("Viagem"));
        ((Toolbar) tela(main).getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.itemAddPlayList, 0);
        Dialog repetida = nomear(main, "Viagem");
        assertEquals(main.getString(R.string.esta_playlist_ja), ((TextInputLayout) repetida.findViewById(R.id.iptPergunta)).getError());

        CardWithVersoes musica = new CardWithVersoes();
        musica.setTitulo("Vento Sul");
        musica.setSubTitulo("Os Ventos");
        musica.setLink("https://cdns-preview-1.dzcdn.net/stream/302.mp3");
        // The song is offered to the playlists, and the dialog item at position 1 adds it to the
        // playlist the next steps open.
        Control.showPlayLists(1, main, musica, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        abrir(main, R.id.itemPlaylists);
        assertTrue(Telas.clicar(tela(main).getView(), "Viagem"));
        Telas.idle(main);
        assertEquals(MusicasPlaylist.class, tela(main).getClass());
        assertTrue(Telas.textos(tela(main).getView(), R.id.txtTitle).contains("Vento Sul"));
        tela(main).getView().findViewById(R.id.FAB).performClick();
        Telas.idle(main);
        assertNotNull(main.player);

        // Two back presses are needed to return to the playlists list, where the row menus below
        // are looked up.
        main.onBackPressed();
        main.onBackPressed();
        Telas.idle(main);
        menu(linha(tela(main).getView(), "Viagem"), R.id.tb, R.id.itemEditart);
        nomear(main, "Estrada");
        assertTrue(Telas.textos(tela(main).getView(), R.id.txtTitle).contains("Estrada"));
        // edited again, the dialog starts from the new name
        menu(linha(tela(main).getView(), "Estrada"), R.id.tb, R.id.itemEditart);
        assertEquals("Estrada", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtPergunta)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelar).performClick();
        menu(linha(tela(main).getView(), "Estrada"), R.id.tb, R.id.itemExcluir);
        DAO dao = new DAO(main);
        // A query for the name returning no rows shows the delete reached the database, not just
        // the list.
        assertEquals(0, dao.getPlaylists("where nome_playlist = ?", new String[]{"Estrada"}, false).size());
        dao.close();
    }

    @Test
    public void favouritesListWhatWasAddedAndOpenIt() throws Exception {
        final Main main = Telas.start();
        CardWithVersoes musica = new CardWithVersoes();
        musica.setTitulo("Trovão");
        musica.setSubTitulo("Banda Aurora");
        Control.showPlayLists(0, main, musica, false);
        CardWithVersoes artista = new CardWithVersoes();
        artista.setTitulo("Os Ventos");
        artista.setSubTitulo("Os Ventos");
        artista.idArtista = 3;
        DAO dao = new DAO(main);
        dao.insertArtistaFavorito(artista, Constants.ALBNET);
        dao.close();
        // no genre saved yet: the genres tab says it is empty
        abrir(main, R.id.itemFavoritos);
        ((ViewPager) tela(main).getView().findViewById(R.id.pager)).setCurrentItem(2);
        assertTrue(Telas.esperar(main, () -> tela(main).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2")
                .getView().findViewById(R.id.nsNoData).getVisibility() == View.VISIBLE));
        // The genre is saved only after the empty check, and the screen is opened again so its
        // tabs read the new value.
        main.getSharedPreferences(Constants.APP_PREFERENCE, 0).edit().putString("tags_fav", "mpb,").apply();

        abrir(main, R.id.itemFavoritos);
        final ViewPager pager = (ViewPager) tela(main).getView().findViewById(R.id.pager);
        assertTrue(Telas.esperar(main, () -> Telas.textos(pager, R.id.txtTitle).contains("Trovão")));
        pager.setCurrentItem(2);
        assertTrue(Telas.esperar(main, () -> Telas.textos(pager, R.id.txtTitle).contains("mpb")));
        // Tab 3 holds the artists; tapping "Os Ventos" opens that artist's screen.
        pager.setCurrentItem(3);
        assertTrue(Telas.esperar(main, () -> Telas.clicar(pager, "Os Ventos")));
        Telas.idle(main);
        assertEquals(ArtistaFlag2.class, tela(main).getClass());
    }

    /** The options of the long-press dialog shown last. */
    private static List<CharSequence> opcoes() {
        // Items are read in adapter order, so comparing the list checks both the wording and the
        // order of the options.
        android.widget.ListAdapter itens = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<CharSequence> opcoes = new java.util.ArrayList<>();
        for (int i = 0; i < itens.getCount(); i++) {
            opcoes.add((CharSequence) itens.getItem(i));
        }
        return opcoes;
    }

    private static List<CharSequence> segurar(View tela, String titulo) {
        // Fails the test when no row with that title can be long-pressed; otherwise returns the
        // dialog's options.
        assertTrue(Telas.segurar(tela, titulo));
        return opcoes();
    }

    @Test
    public void myMusicListsOpensDeletesAndBrowsesFiles() throws Exception {
        final Main main = Telas.start();
        File song = HelpersTest.mp3("Music/noite.mp3");
        Control.setMusicTags(song.getAbsolutePath(), "Noite Clara", "Cidade Acesa", "Lia Santos", "", "", null, main);
        File outra = HelpersTest.mp3("Music/avenida.mp3");
        // Both files share album Cidade Acesa and artist Lia Santos, so the album tab has one
        // entry that opens both songs.
        Control.setMusicTags(outra.getAbsolutePath(), "Avenida", "Cidade Acesa", "Lia Santos", "", "", null, main);
        abrir(main, R.id.itemMinhasMusicas);
        final ViewPager pager = (ViewPager) tela(main).getView().findViewById(R.id.pager);
        assertTrue(Telas.esperar(main, () -> Telas.textos(pager, R.id.txtSubTitle).contains("Lia Santos")));
        pager.setCurrentItem(1);
        assertTrue(Telas.esperar(main, () -> Telas.clicar(pager, "Cidade Acesa")));
        Telas.idle(main);
        assertEquals(MusicasPlaylist.class, tela(main).getClass());
        assertTrue(Telas.esperar(main, () -> Telas.textos(tela(main).getView(), R.id.txtTitle).contains("Avenida")));
        main.onBackPressed();
        Telas.idle(main);

        // Tab 3 lists folders, starting from a listing that shows the storage directory's name.
        pager.setCurrentItem(3);
        final File music = new File(Environment.getExternalStorageDirectory(), "Music");
        // a folder added at the first listing goes to the device's storage
        assertTrue(Telas.esperar(main, () -> Telas.textoView(pager, Environment.getExternalStorageDirectory().getName()) != null));
        pager.findViewById(R.id.ivAddDir).performClick();
        Telas.idle(main);
        nomear(main, "Raiz");
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Raiz").isDirectory());
        assertTrue(Telas.esperar(main, () -> Telas.clicar(pager, Environment.getExternalStorageDirectory().getName())));
        assertTrue(Telas.esperar(main, () -> Telas.clicar(pager, music.getName())));
        assertTrue(Telas.esperar(main, () -> Telas.textos(pager, R.id.txtTitle).contains("Noite Clara")));
        pager.findViewById(R.id.ivAddDir).performClick();
        Telas.idle(main);
        nomear(main, "Novas");
        assertTrue(new File(music, "Novas").isDirectory());

        pager.setCurrentItem(2);
        assertTrue(Telas.esperar(main, () -> Telas.textos(pager, R.id.txtTitle).contains("Avenida")));
        // A device song's long-press options, in this order: add to favourites, add to playlist,
        // delete, edit.
        assertEquals(java.util.Arrays.asList(main.getString(R.string.add_aos_favoritos), main.getString(R.string.add_aos_playlist),
                main.getString(R.string.excluir), main.getString(R.string.editar)), segurar(pager, "Avenida"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(outra.exists());
        segurar(pager, "Avenida");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertFalse(outra.exists());
        // the row below, deleted before the list is laid out again, goes as itself; the last song
        // deleted, the root screen opens again and the app stays
        segurar(pager, "Noite Clara");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        Telas.idle(main);
        assertFalse(song.exists());
        assertFalse(main.isFinishing());
        assertTrue(tela(main) instanceof MMusicasFrag);
        assertNull(Telas.textoView(tela(main).getView(), "Noite Clara"));

        // a home card keeps download, favourites and playlist after the device's songs were bound
        abrir(main, R.id.itemNavegar);
        final String top = main.getString(R.string.top_musics);
        // Telas.mostrar brings the top-songs section into view, and the long-press is retried
        // until its "Manhã de Sol" card is there. The first option must be download.
        assertTrue(Telas.esperar(main, () -> Telas.segurar(Telas.mostrar(main, top), "Manhã de Sol")));
        assertEquals(main.getString(R.string.baixar), opcoes().get(0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("Manhã de Sol", ((br.com.dorrodor.king.downloader.models.ItemDownload) Telas.iniciado(
                br.com.dorrodor.king.downloader.services.DownloadService.class).getParcelableArrayListExtra("espera").get(0)).music.getTitulo());
    }

    @Test
    public void turnedMyMusicKeepsItsSongsAndFolder() throws Exception {
        final Main main = Telas.start();
        File song = HelpersTest.mp3("Music/noite.mp3");
        Control.setMusicTags(song.getAbsolutePath(), "Noite Clara", "Cidade Acesa", "Lia Santos", "", "", null, main);
        abrir(main, R.id.itemMinhasMusicas);
        assertTrue(Telas.esperar(main, () -> Telas.textos(tela(main).getView(), R.id.txtSubTitle).contains("Lia Santos")));
        // the process gone, the lists kept aside went with it: the songs are read again
        main.getSaveFragment().lists.clear();
        final Main girada = Telas.tela.recreate().get();
        assertTrue(Telas.esperar(girada, () -> Telas.textos(tela(girada).getView(), R.id.txtSubTitle).contains("Lia Santos")));

        // turned inside a folder, the folder stays open once
        final ViewPager pager = (ViewPager) tela(girada).getView().findViewById(R.id.pager);
        pager.setCurrentItem(3);
        assertTrue(Telas.esperar(girada, () -> Telas.clicar(pager, Environment.getExternalStorageDirectory().getName())));
        assertTrue(Telas.esperar(girada, () -> Telas.clicar(pager, "Music")));
        final Main outra = Telas.tela.recreate().get();
        Telas.idle(outra);
        Fragment arquivos = tela(outra).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
        // Two entries on the folder tab's child back stack match the two folders opened, the
        // storage root and Music, so the restore did not add them again.
        assertEquals(2, arquivos.getChildFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void videosListOpenPlayAndDelete() throws Exception {
        final Main main = Telas.start();
        // The same helper writes the video files, and the list shows them by name without
        // extension, as "clip" and "outro".
        File clip = HelpersTest.mp3("Movies/clip.mp4");
        File outro = HelpersTest.mp3("Movies/outro.mp4");
        abrir(main, R.id.itemVideos);
        final View videos = tela(main).getView();
        assertTrue(Telas.esperar(main, () -> Telas.textos(videos, R.id.txtTitle).contains("outro")));
        Telas.segurar(videos, "clip");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertFalse(clip.exists());

        // the row below the deleted one, tapped before the list is laid out again, opens its own video
        assertTrue(Telas.clicar(videos, "outro"));
        Telas.idle(main);
        VideoPlayer player = (VideoPlayer) tela(main);
        VideoView video = (VideoView) ((android.view.ViewGroup) player.getView().findViewById(R.id.video_view)).getChildAt(0);
        assertEquals(outro.getAbsolutePath(), shadowOf(video).getVideoURIString());
        // The prepared callback is fired by hand with a null player; the screen's listener must
        // then start playback, as isPlaying shows.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        // leaving the screen stops the video
        main.onBackPressed();
        Telas.idle(main);
        assertFalse(video.isPlaying());

        // turning the device keeps the list
        final Main girada = Telas.tela.recreate().get();
        Telas.idle(girada);
        assertTrue(Telas.esperar(girada, () -> Telas.textos(tela(girada).getView(), R.id.txtTitle).contains("outro")));
    }
}
