/*
 * Robolectric tests that drive the Main activity through the built-in browser, the update service,
 * the feedback form, the scheduled daily-playlist notification and the ad offers. Each test checks
 * the views, started intents, notifications, alarms and database rows that one feature produces.
 * Each test starts its own Main through the Telas helpers and calls Telas.idle after each UI
 * action before asserting. Where the work finishes on another thread, it polls with Telas.esperar.
 * The helpers pedido and erro build request and error objects that are fed straight into the
 * browser's WebViewClient. The helper atualizar opens the about screen and runs UpdateService with
 * the intent its button started.
 */
package br.com.dorrodor.king.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import br.com.dorrodor.king.downloader.broadcast.BcAppInstaall;
import br.com.dorrodor.king.downloader.fragmentactivity.MusicasPlaylist;
import br.com.dorrodor.king.downloader.fragmentactivity.Navegador;
import br.com.dorrodor.king.downloader.fragmenttabs.Recomendado;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.services.AppIstallService;
import br.com.dorrodor.king.downloader.services.DownloadService;
import br.com.dorrodor.king.downloader.services.NotificationService;
import br.com.dorrodor.king.downloader.services.UpdateService;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.DAO;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;

/** The browser, the update, about and feedback, the daily playlist and the ads. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /**
     * Opens the browser on a search and checks how load errors show and hide the no-data panel. It
     * then hands a page to the page's JavaScript bridge and starts loading an .mp3 address.
     * Choosing the first option of the dialog that appears starts DownloadService, queuing the
     * title and artist taken from the page along with the media link.
     */
    @Test
    public void browserOffersToDownloadOrPlayAMediaLink() throws Exception {
        final Main main = Telas.start();
        // The array held by the field is kept here so the last line can compare the field's
        // contents after the browser dialog has run.
        CharSequence[] opcoesDasListas = Constants.optionsOnLongClick;
        // The search term travels in the browser fragment's arguments; the next assertion shows it
        // ends up URL-encoded in the loaded address, the space in "Lia Santos" becoming %20.
        main.itemClicado(-1, 44, FragControl.getWebFrag("Lia Santos"), true, false, true);
        Telas.idle(main);
        Navegador navegador = (Navegador) main.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        WebView web = (WebView) navegador.getView().findViewById(R.id.webview);
        assertEquals("https://tubidy.mobi/search.php?q=Lia%20Santos", shadowOf(web).getLastLoadedUrl());

        // a failed image leaves the page; the page failing covers it until the next load starts
        android.webkit.WebViewClient cliente = shadowOf(web).getWebViewClient();
        View semDados = navegador.getView().findViewById(R.id.nsNoData);
        // pedido(false) is a request for an image that is not the main frame, so the panel must
        // stay hidden; pedido(true) is the main frame and must show it.
        cliente.onReceivedError(web, pedido(false), erro());
        assertEquals(View.GONE, semDados.getVisibility());
        cliente.onReceivedError(web, pedido(true), erro());
        assertEquals(View.VISIBLE, semDados.getVisibility());
        // A new page load starting hides the panel again, even though no success was reported in
        // between.
        cliente.onPageStarted(web, "https://tubidy.mobi/search.php?q=Lia%20Santos", null);
        assertEquals(View.GONE, semDados.getVisibility());

        // HTMLOUT is the name under which the browser registered its JavaScript interface. The
        // test holds it only as Object, so processHTML is found and called by reflection.
        Object html = shadowOf(web).getJavascriptInterface("HTMLOUT");
        // Whatever JsonUtil.getReponseString returns for this address is passed as the page's
        // HTML; the title and artist asserted later come from it.
        String pagina = JsonUtil.getReponseString("https://tubidy.mobi/watch/103");
        java.lang.reflect.Method processHTML = html.getClass().getMethod("processHTML", String.class);
        processHTML.setAccessible(true);
        processHTML.invoke(html, pagina);
        // A load starting on an .mp3 address is what opens the options dialog; position 0 of its
        // list is the choice that leads to DownloadService below.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://cdns-preview-1.dzcdn.net/stream/103.mp3", null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent download = Telas.iniciado(DownloadService.class);
        // The "espera" extra carries the queue of ItemDownload parcelables; the first entry must
        // hold the page's tags and the media URL.
        ArrayList<br.com.dorrodor.king.downloader.models.ItemDownload> espera = download.getParcelableArrayListExtra("espera");
        assertEquals("Noite Clara", espera.get(0).music.getTitulo());
        assertEquals("Lia Santos", espera.get(0).music.getSubTitulo());
        assertEquals("https://cdns-preview-1.dzcdn.net/stream/103.mp3", espera.get(0).music.getLink());
        assertTrue(Arrays.equals(opcoesDasListas, Constants.optionsOnLongClick));
    }

    /**
     * Builds a WebResourceRequest as a dynamic proxy that answers only isForMainFrame and getUrl;
     * every other method returns null. With daPagina true it reports the main frame and the site
     * root. With false it reports an image URL outside the main frame.
     */
    private static android.webkit.WebResourceRequest pedido(final boolean daPagina) {
        return (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(android.webkit.WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{android.webkit.WebResourceRequest.class}, (proxy, metodo, args) -> "isForMainFrame".equals(metodo.getName()) ? (Object) daPagina
                        : "getUrl".equals(metodo.getName()) ? Uri.parse(daPagina ? "https://tubidy.mobi/" : "https://tubidy.mobi/capa.jpg") : null);
    }

    /**
     * A fixed network-disconnected error with the ERROR_CONNECT code, used for both the image
     * failure and the page failure.
     */
    private static android.webkit.WebResourceError erro() {
        return new android.webkit.WebResourceError() {
            @Override
            public CharSequence getDescription() {
                return "net::ERR_INTERNET_DISCONNECTED";
            }

            @Override
            public int getErrorCode() {
                return android.webkit.WebViewClient.ERROR_CONNECT;
            }
        };
    }

    /**
     * Opens the about screen, taps the update button and returns the UpdateService built from the
     * intent that tap started. Telas.iniciado is called twice: the first result is dropped, and
     * the second, read after the click, is the intent checked and used here.
     */
    private static UpdateService atualizar(Main main) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemSobre));
        Telas.idle(main);
        Telas.iniciado(UpdateService.class);
        main.findViewById(R.id.btnAtualizar).performClick();
        Intent intent = Telas.iniciado(UpdateService.class);
        // The button's start must carry notify=false; the default of true makes a missing extra
        // fail the check.
        assertFalse(intent.getBooleanExtra("notify", true));
        // create() then startCommand(0, 1) run onCreate and onStartCommand with flags 0 and start
        // id 1, as if the system had started the service with that intent.
        return Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void newerUpdateIsDownloadedAndItsSignatureRefused() throws Exception {
        final Main main = Telas.start();
        UpdateService service = atualizar(main);
        final android.content.SharedPreferences prefs = main.getSharedPreferences(Constants.APP_PREFERENCE, 0);
        final NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // the state is saved just before the notification is posted, on the service's thread
        assertTrue(Telas.esperar(main, () -> prefs.getInt("apk_state", -1) == 2
                && main.getString(R.string.erro_download).equals(shadowOf(manager).getNotification(994).extras.getString("android.title"))));
        assertFalse(new java.io.File(android.os.Environment.getExternalStorageDirectory(), "whatlisten/apk/whatlisten58.apk").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void sameVersionDoesNothing() throws Exception {
        final Main main = Telas.start();
        // The installed versionCode is forced to 58 before the update runs, so the version the
        // service reads matches what is installed.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 58;
        final UpdateService service = atualizar(main);
        final java.lang.reflect.Field version = UpdateService.class.getDeclaredField("version");
        version.setAccessible(true);
        // the Drive page was read (version 58) and nothing was downloaded
        assertTrue(Telas.esperar(main, () -> version.getInt(service) == 58));
        // The half-second sleep gives the service's thread time to write apk_state if it were
        // going to; -1 is only getInt's default, so it shows nothing was ever stored.
        Thread.sleep(500);
        assertEquals(-1, main.getSharedPreferences(Constants.APP_PREFERENCE, 0).getInt("apk_state", -1));
    }

    @Test
    public void feedbackNeedsACommentThenMailsIt() throws Exception {
        final Main main = Telas.start();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.itemEnviar));
        Telas.idle(main);
        main.findViewById(R.id.btnEntrar).performClick();
        assertEquals(main.getString(R.string.digite_seu_comentario), ((TextInputLayout) main.findViewById(R.id.textInputLayout)).getError());
        assertNull(shadowOf(main).getNextStartedActivity());
        ((EditText) main.findViewById(R.id.edtComentario)).setText("Gostei muito");
        main.findViewById(R.id.btnEntrar).performClick();
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Sugestão", email.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        assertEquals("support@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // startsWith leaves room for whatever the body carries after the typed comment.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Gostei muito"));
    }

    @Test
    public void dailyPlaylistIsScheduledPostedAndOpened() throws Exception {
        final Main main = Telas.start();
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped through two shadows to reach the Intent it would
        // deliver.
        Intent agendada = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), agendada.getComponent().getClassName());

        List<CardWithVersoes> sugestoes = new ArrayList<>();
        for (String titulo : new String[]{"Trovão", "Avenida", "Vozes do Rio", "Onda Azul"}) {
            CardWithVersoes card = new CardWithVersoes();
            card.setTitulo(titulo);
            card.setSubTitulo("Artista");
            sugestoes.add(card);
        }
        DAO dao = new DAO(main);
        dao.insertMusicRecomendado(sugestoes);
        // Only the first two cards, Trovão and Avenida, go into the "em_alta" cache; Avenida is
        // the title the opened playlist must list.
        dao.insertCache(sugestoes.subList(0, 2), "em_alta");
        dao.close();
        Robolectric.buildService(NotificationService.class, agendada).create().startCommand(0, 1);

        // The hour comes from the machine's clock in 24-hour form, so the result depends on when
        // the test runs. At 03:00 hora is 3 and only the no-notification branch runs; at 14:00
        // hora is 14 and the full path runs.
        int hora = Integer.parseInt(new SimpleDateFormat("HH").format(new Date()));
        final NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        if (hora <= 5) {
            // no daily playlist at night
            assertNull(shadowOf(manager).getNotification(3623));
            return;
        }
        assertTrue(Telas.esperar(main, () -> shadowOf(manager).getNotification(3623) != null));
        android.app.Notification notification = shadowOf(manager).getNotification(3623);
        // contentView is a RemoteViews. apply inflates it against the application context, and
        // performClick on the root fires the click set on it, which starts the activity read next.
        notification.contentView.apply(main.getApplicationContext(), null).performClick();
        Intent abrir = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Constants.PLAYLISTS, abrir.getIntExtra("itemSelect", -1));
        // Starting Main with that intent, whose itemSelect is PLAYLISTS, must land on
        // MusicasPlaylist showing the cached songs.
        Main aberta = Telas.start(abrir);
        MusicasPlaylist lista = (MusicasPlaylist) aberta.getSupportFragmentManager().findFragmentById(R.id.flContainer);
        assertTrue(Telas.textos(lista.getView(), R.id.txtTitle).contains("Avenida"));
    }

    @Test
    public void adsOnlyForUnpaidUsersAndAClickWaitsForTheInstall() throws Exception {
        // a feed of more than three sections, whose end loads the offers
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(Constants.APP_PREFERENCE, 0).edit().putString("tags", "pop,").apply();
        CardWithVersoes tocada = new CardWithVersoes();
        tocada.setTitulo("Trovão");
        tocada.setSubTitulo("Banda Aurora");
        DAO historico = new DAO(context);
        historico.insertMusicHistorico(tocada, "1");
        historico.close();
        final Main main = Telas.start();
        assertNotNull(main.adView);
        final Recomendado home = (Recomendado) main.getSupportFragmentManager().findFragmentById(R.id.flContainer)
                .getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        // Polls until the home adapter has at least four rows, so the offers section can be
        // reached.
        assertTrue(Telas.esperar(main, () -> home.adapterMain.getItemCount() >= 4));
        final RecyclerView linhas = (RecyclerView) home.getView().findViewById(R.id.recyclerView);
        // Each poll scrolls to the last row again, because rows added while loading move the end,
        // and retries the tap on "Radio Brasil" until it finds the row.
        assertTrue(Telas.esperar(main, () -> {
            linhas.scrollToPosition(home.adapterMain.getItemCount() - 1);
            return Telas.clicar(linhas, "Radio Brasil");
        }));
        DAO dao = new DAO(main);
        // A value above zero for the package shows the ad click was stored with the package name
        // the broadcast will carry.
        assertTrue(dao.getDataAdClicked("br.radio.aovivo") > 0);
        dao.close();
        assertNotNull(Telas.iniciado(AppIstallService.class));
        // The broadcast is built as the system sends it: ACTION_PACKAGE_ADDED with a package: URI
        // naming the clicked ad's package.
        new BcAppInstaall().onReceive(main, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:br.radio.aovivo")));
        // The next stopped service must be AppIstallService, started by the click and stopped by
        // the receiver.
        assertEquals(AppIstallService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        main.itemClicado(-1, -2, FragControl.getApps(true), true, false, false);
        Telas.idle(main);
        assertTrue(Telas.textos(main.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView(), R.id.txtTitle).contains("Equalizador Pro"));
        // turned, the offers screen keeps its toolbar
        final Main girada = Telas.tela.recreate().get();
        Telas.idle(girada);
        assertEquals(View.VISIBLE, girada.getSupportFragmentManager().findFragmentById(R.id.flContainer).getView().findViewById(R.id.appBar).getVisibility());

        Telas.logarPago(girada);
        // A Main built after Telas.logarPago must have a null adView, the opposite of the first
        // Main's check.
        Main paga = Robolectric.buildActivity(Main.class).setup().get();
        Telas.idle(paga);
        assertNull(paga.adView);
    }
}
