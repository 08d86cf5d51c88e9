/*
 * Runs an in-app browser that opens a search page for the text passed in the arguments and catches
 * audio and video links. A URL ending in .m4a, .mp3, .mp4 or .3gp, whether seen as a page load or
 * a download, is stored in the shared musica card, loading stops, and a dialog offers to download
 * it or play it. While a page loads, an injected script hands the page HTML back through a
 * JavaScript interface, which takes a name from it and splits it into artist and title on musica.
 * A failed main-page load shows a retry panel and a snackbar.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.dorrodor.king.downloader.Main;
import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.FragControl;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;

import java.util.ArrayList;
import java.util.List;

public class Navegador extends Fragment {

    View view;
    private ProgressBar pbWebview;
    public WebView mWebView;
    private NestedScrollView nsNoData;
    private Button btnTryAgain;
    private TextView txtMensage;
    /**
     * The one card that every caught link and parsed name writes into. It is reused across links,
     * so the dialog acts on whatever values it holds at the moment of the click.
     */
    private CardWithVersoes musica = new CardWithVersoes();
    private ImageView ivBack;
    private ImageView ivNext;
    private ImageView ivReload;
    String search;
    private Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.navegador, container, false);

        // Pictures start as empty strings rather than null, since the card goes to download and
        // the player as it is.
        musica.setFoto("");
        musica.setFotoSmall("");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        Bundle arguments = getArguments();
        // getArguments must not be null here; the search text is encoded into the start URL below.
        search = arguments.getString("search");
        activity = getActivity();
        // Runs after view and activity are set, since instance uses both.
        instance();
        return view;
    }

    private void instance() {

        pbWebview = (ProgressBar) view.findViewById(R.id.pbWebview);
        mWebView = (WebView) view.findViewById(R.id.webview);
        nsNoData = (NestedScrollView) view.findViewById(R.id.nsNoData);
        btnTryAgain = (Button) view.findViewById(R.id.btnTryAgain);
        txtMensage = (TextView) view.findViewById(R.id.txtMensage);
        ((Main) activity).toggle.syncState();
        ivBack = (ImageView) view.findViewById(R.id.ivBack);
        ivNext = (ImageView) view.findViewById(R.id.ivNext);
        ivReload = (ImageView) view.findViewById(R.id.ivReload);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back and forward act only when the WebView has history in that direction; reload
                // always acts.
                if (mWebView.canGoBack()) mWebView.goBack();
            }
        });
        ivNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mWebView.canGoForward()) mWebView.goForward();
            }
        });
        ivReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        // The injected call below needs JavaScript and the HTMLOUT interface. Caching is off, so
        // each load goes to the network.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                pbWebview.setVisibility(View.VISIBLE);
                // a new load hides the last load's error
                nsNoData.setVisibility(View.GONE);

                AlertUtil.log("onPageStarted", url);
                // A media URL is not shown as a page: loading stops and the dialog opens with it
                // as musica's link. Only the URL's end is checked, so 'a.mp3?x=1' is not caught.
                if (url.endsWith(".m4a") || url.endsWith(".mp3") || url.endsWith(".mp4") || url.endsWith(".3gp")) {
                    musica.setLink(url);
                    mWebView.stopLoading();
                    alertOptions();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pbWebview.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // only the page itself failing covers it; a failed image or script does not
                if (request.isForMainFrame())
                    mensageError(error.getDescription() + "");
            }
        });


        // Links the WebView hands off as downloads take the same path as media page loads; other
        // downloads are only logged.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {


                if (url.endsWith(".m4a") || url.endsWith(".mp3") || url.endsWith(".mp4") || url.endsWith(".3gp")) {
                    musica.setLink(url);
                    mWebView.stopLoading();
                    alertOptions();
                }


                AlertUtil.log("onDownloadStart", url);

            }
        });


        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                pbWebview.setProgress(newProgress);
                // Past 30 percent, each reported value that is a multiple of ten, such as 40, 50
                // up to 100, injects a script that sends the html element's content, wrapped in
                // head tags, to processHTML. Only values actually reported count, so a jump from
                // 35 straight to 65 sends nothing.
                if (newProgress > 30 && newProgress % 10 == 0) {
                    mWebView.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");

                }

            }
        });

        // Uri.encode escapes the search text, for example spaces become %20, before it is appended
        // to the fixed search address.
        mWebView.loadUrl("https://tubidy.mobi/search.php?q=" + Uri.encode(search));

        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Retry reloads whatever URL the WebView currently reports.
                mWebView.loadUrl(mWebView.getUrl());
            }
        });


    }

    /**
     * Builds the two-option dialog for the current musica.
     */
    private void alertOptions() {

        android.support.v7.app.AlertDialog.Builder mAlert = new android.support.v7.app.AlertDialog.Builder(activity);

        // Index 0 is download and index 1 is play, matching the branches below. They are the
        // browser's own options; the lists' long-press options stay as they are.
        CharSequence[] opcoes = new CharSequence[]{getString(R.string.baixe_aqui), "Ouvir"};

        mAlert.setItems(opcoes, new android.content.DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                if (item == 0) {

                    Control.download(musica, activity, 0);

                } else if (item == 1) {
                    // Play wraps the single card in a new list and opens the player at index 0.
                    List<CardWithVersoes> list = new ArrayList<>();
                    list.add(musica);
                    ((Main) activity).itemClicado(-1, Constants.PLAYERFRAG, FragControl.getPlayerFrag(activity, list, 0,
                            Constants.MUS, null, false), false, true, false);
                }

            }
        });

        AlertUtil.showAlert(mAlert, activity);
    }

    /**
     * Fills and shows the no-data panel and a long snackbar, but only while AlertUtil reports the
     * activity as running; any exception is printed and dropped.
     */
    public void mensageError(String mensage) {
        try {
            if (AlertUtil.isRunning(activity)) {
                txtMensage.setText(mensage);
                nsNoData.setVisibility(View.VISIBLE);
                Snackbar snackbar = Snackbar.make(view, mensage, Snackbar.LENGTH_LONG);

                AlertUtil.showAlert(snackbar, getActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof android.app.Activity) {

            if (context != null) activity = (FragmentActivity) context;
        }
    }


    @Override
    public void onDestroyView() {
        // Unbinds the drawables in the view tree before the root reference is dropped.
        Control.unbindDrawables(view);
        view = null;
        super.onDestroyView();
    }

    /**
     * WebView calls its JavaScript-interface methods on a background thread of its own, not the UI
     * thread.
     */
    class MyJavaScriptInterface {

        static final String FIND_ITEM = "3gp video:";

        @JavascriptInterface
        public void processHTML(String html) {
            // Extracts the music name from the page title
            if (html == null) return;
            // Takes the text after the first marker up to the next closing title tag; for example,
            // '<title>3gp video: Artist - Song</title>' yields ' Artist - Song'. Without the
            // marker or the closing tag, musica is left unchanged.
            int indexTitle = html.indexOf(FIND_ITEM);
            if (indexTitle != -1) {
                indexTitle += FIND_ITEM.length();
                int indexEnd = html.indexOf("</title>", indexTitle);
                if (indexEnd == -1) return;
                String musicName = html.substring(indexTitle, indexEnd);
                AlertUtil.log("nameMusic", "" + musicName);
                setNameMusic(musicName);
            }

        }
    }

    /**
     * Each bracket pair is first passed to Control.removeEntre. Exactly two hyphen-separated parts
     * give artist then title: 'Artist - Song' sets subtitle 'Artist' and title 'Song' after
     * Control.trim.
     */
    public void setNameMusic(String str) {
        str = Control.removeEntre(str, "{", "}");
        str = Control.removeEntre(str, "[", "]");
        str = Control.removeEntre(str, "(", ")");
        String[] split = str.split("-");
        if (split.length == 2) {
            musica.setTitulo(Control.trim(split[1]));
            musica.setSubTitulo(Control.trim(split[0]));
        } else {

            // Otherwise hyphens become spaces and the words are halved, with the first half,
            // rounded down, taken as the artist; 'A B C' gives subtitle 'A' and title 'B C'.
            str = str.replace("-", " ");
            split = str.split(" ");
            int half = split.length / 2;
            String mensagem = "";
            for (int j = 0; j < half; j++) {
                mensagem += split[j] + " ";
            }
            musica.setSubTitulo(Control.trim(mensagem));
            mensagem = "";
            for (int k = half, length = split.length; k < length; k++) {
                mensagem += split[k] + " ";

            }
            musica.setTitulo(Control.trim(mensagem));
        }
    }
}
