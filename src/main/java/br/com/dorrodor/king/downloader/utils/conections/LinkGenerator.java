/*
 * Finds a playable address for a music card and reports it to a LinkMusicListener. A local file, a
 * file found by name and artist, or a non-YouTube link is reported at once. Otherwise the YouTube
 * video, given or found by search, goes to a converter service that is polled until ready, and the
 * MP3 address is then built from the quality setting and the video id. setCard must come before
 * escolherLink, which arms a 60-second timer on the shared duration handler; results reaching
 * processFinishLink after it fires are dropped. onComplete is posted to the duration handler,
 * while onError runs on the calling thread.
 */
package br.com.dorrodor.king.downloader.utils.conections;

import android.content.Context;
import android.util.Base64;

import br.com.dorrodor.king.downloader.interfaces.LinkMusicListener;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.Link;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.Control;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkGenerator {

    public Link link;
    public String search;
    public String idVideo;
    public int tipo = -1;
    /**
     * Copied, with cookie and userAgent, into each Link that processFinishLink reports; none of
     * the three is set in this class.
     */
    public long length;

    public String cookie;
    public String userAgent;

    public CardWithVersoes card;
    private LinkMusicListener linkMusicListener;


    public String tagRequest;
    /**
     * True once esperando has run, that is, once 60 seconds passed after escolherLink with no
     * result through processFinishLink.
     */
    private boolean esperouDMais = false;
    /**
     * Set by cancel and cleared by setCard; it is checked before each converter poll and before
     * the MP3 address is built.
     */
    boolean cancel = false;
    public Context context;
    public boolean onlyOneForTime = true;

    private int count = 0;

    public LinkGenerator(Context context) {
        this.context = context;
    }

    public void setLinkMusicListener(LinkMusicListener linkMusicListener) {
        this.linkMusicListener = linkMusicListener;
    }

    public CardWithVersoes getCard() {
        return card;
    }

    public void setCard(CardWithVersoes card) {
        // Clearing the flag and removing a pending esperando gives the new card a fresh 60-second
        // window.
        esperouDMais = false;
        StaticValues.getInstance().getDurationHandler().removeCallbacks(esperando);
        this.card = card;
        // The title and subtitle joined by one space are used both as the YouTube search text and
        // in the converter request's tag.
        this.search = this.card.getTitulo() + " " + this.card.getSubTitulo();
        this.cancel = false;
    }

    private Runnable esperando = new Runnable() {
        @Override
        public void run() {
            esperouDMais = true;
        }
    };


    String[] preLink = {"odg", "ado", "jld", "tzg", "uuj", "bkl", "fnw", "eeq",
            "ebr", "asx", "ghn", "eal", "hrh", "quq",
            "zki", "tff", "aol", "eeu", "kkr", "yui",
            "yyd", "hdi", "ddb", "iir", "ihi", "heh",
            "xaa", "nim", "omp", "eez", "rpx", "cxq",
            "typ", "amv", "rlv", "xnx", "vro", "pfg",
            "xbo", "bas"};

    /**
     * v counts from 1: v = 1 takes the first of the 40 prefixes and v = 40 the last, and any other
     * value throws. idVideo must already be set.
     */
    public String mountLink(String type, int v) {
        return "https://" + preLink[v - 1] + ".ymcdn.cc/" + type + "/" + idVideo + "/";
    }

    /**
     * The returned Link is the shared object filled in later, so callers should wait for
     * onComplete rather than read its links at once.
     */
    public Link escolherLink() {
        if (link == null) {
            link = new Link();
        }

        StaticValues.getInstance().getDurationHandler().postDelayed(esperando, 60000);

        // Sources are tried in order. An existing file at the card's link, or a file found by name
        // and artist, reports server 4. A link that is not a YouTube address reports server 9.
        // Only a YouTube or missing link goes to buscarVideo.
        if (this.card.getLink() != null && new File(this.card.getLink()).exists()) {
            processFinishLink(this.card.getLink(), 4, null);
        } else {
            String path = SDCardUtil.getMusicaNomeEArtista(context, this.card);
            if (path != null) {
                processFinishLink(path, 4, null);
            } else if (this.card.getLink() != null && !this.card.getLink().startsWith(Constants.VIDEO_YOUTUBE)) {
                processFinishLink(this.card.getLink(), 9, null);
            } else {
                buscarVideo();
            }
        }

        return link;
    }

    /** The card's YouTube video, else the first video a YouTube search for it finds, goes to the converter. */
    private void buscarVideo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String video = card.getLink();
                    if (video == null) {
                        List<CardWithVersoes> videos = Control.getYoutubeSearch(search);
                        video = videos.isEmpty() ? null : videos.get(0).getLink();
                    }
                    if (video != null) {
                        // The id is the link with the YouTube prefix removed:
                        // Constants.VIDEO_YOUTUBE followed by "abc" gives "abc".
                        idVideo = video.replace(Constants.VIDEO_YOUTUBE, "");
                        getMp3Link();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // No video, or any failure, reaches processFinishLink with nothing, which reports
                // error 712 if the 60 seconds have not passed.
                processFinishLink(null, 9, null);
            }
        }).start();
    }

    public void initListLink(){
        // Requires this.link to exist; the list is cleared and reused, not replaced.
        if (link.links == null) {
            link.links = new ArrayList<>();
        }
        link.links.clear();
    }

    public void processFinishLink(String link, int server, ArrayList<String> list) {

        // A result counts only before esperando fires; a late one is dropped and just clears the
        // flag.
        if (!esperouDMais) {
            // Answered in time: the 60-second wait of escolherLink is over.
            StaticValues.getInstance().getDurationHandler().removeCallbacks(esperando);
            if (this.link == null) {
                this.link = new Link();
            }
            this.link.cookie = this.cookie;
            this.link.length = this.length;
            this.link.userAgent = userAgent;
            this.link.server = server;

            // A single link takes priority over the list. Either one is posted to the listener on
            // the duration handler, and when neither is given, error 712 is reported.
            if (link != null) {
                initListLink();
                this.link.links.add(link);
                StaticValues.getInstance().getDurationHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        linkMusicListener.onComplete(LinkGenerator.this.link);
                    }
                });
            } else if (list != null) {
                initListLink();
                this.link.links.addAll(list);
                StaticValues.getInstance().getDurationHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        linkMusicListener.onComplete(LinkGenerator.this.link);
                    }
                });
            } else {
                sendErro(712);
            }

        } else {
            esperouDMais = false;
        }
    }

    /**
     * onError runs on whatever thread calls this, unlike onComplete, which is posted.
     */
    public void sendErro(int erro) {
        if (linkMusicListener != null) {
            linkMusicListener.onError(erro);
        }
    }


    /**
     * The form carries idVideo, the code returned by the previous poll if there is one, and the
     * bitrate from the configuration. The tag is Constants.DOWNLOAD plus the search text, which is
     * the value cancel must be given to stop the call.
     */
    public Request mp3Solicitacao(String code) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("idVideo", idVideo);
        if (code != null) {
            formBuilder.add("code", code);
        }

        formBuilder.add("bitrate", StaticValues.getInstance().getConfiguracao(context).qualidadeMusic + "");
        FormBody formBody = formBuilder.build();
        return new Request.Builder()
                .addHeader("Host", "mp3-service.example")
                .addHeader("Origin", "https://mp3-service.example")
                .addHeader("Referer", "https://mp3-service.example")
                .url("https://mp3-service.example/check.php")
                .tag(Constants.DOWNLOAD + search)
                .post(formBody)
                .build();
    }

    /**
     * The flag stops further polls, while the OkHttp cancel reaches only calls whose tag equals
     * the argument.
     */
    public void cancel(String tag) {
        cancel = true;
        Control.cancelCallWithTag(StaticValues.getInstance().getOkHttpDownload(), tag);
    }

    /**
     * Polls synchronously: a result of 0 returns, and any other value sleeps and retries with the
     * code just received. A response that is not JSON or lacks these fields throws to getMp3Link,
     * which reports error 49.
     */
    public void waitMp3(String code, int attempt) throws IOException, InterruptedException, JSONException {
        if (!cancel) {
            String result = StaticValues.getInstance().getOkHttpDownload().newCall(mp3Solicitacao(code)).execute().body().string();
            AlertUtil.log("mpeResult", result + "");
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getInt("result") != 0) {
                // Attempts 1 and 2 wait 10 000 ms, and later ones wait 10 000 + 7 × attempt ms,
                // e.g. 10 021 ms at attempt 3.
                if (attempt > 2) {
                    Thread.sleep(10 * 1000 + (attempt * 7));
                } else {
                    Thread.sleep(10 * 1000);
                }
                waitMp3(jsonObject.getString("code"), attempt + 1);
            }
        }
    }

    public void getMp3Link() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    waitMp3(null, 1);
                    // a cancelled wait builds no link
                    if (cancel) return;
                    // The name starts from the quality followed by idVideo: quality 128 and id
                    // "abc" give "128abc", whose CP1252 Base64 is "MTI4YWJj". The Base64 of that
                    // text after Control.inverter is appended, and the joined text goes through
                    // Control.inverter once more.
                    String qualidadeVideo = StaticValues.getInstance().getConfiguracao(context).qualidadeMusic + idVideo + "";
                    byte[] array1 = Base64.encode(qualidadeVideo.getBytes("CP1252"), Base64.NO_WRAP);
                    String text1 = new String(array1, "CP1252");
                    byte[] array2 = Base64.encode(Control.inverter(qualidadeVideo).getBytes("CP1252"), Base64.NO_WRAP);
                    String text2 = new String(array2, "CP1252");

                    String fileName = text1 + text2;
                    fileName = Control.inverter(fileName);

                    // A fresh list replaces link.links, so link must already exist, as
                    // escolherLink ensures.
                    link.links = new ArrayList<>();
                    link.links.add("https://mp3-service.example/musics/" + fileName + ".mp3");
                    StaticValues.getInstance().getDurationHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            linkMusicListener.onComplete(link);
                        }
                    });
                } catch (Exception e) {
                    // Any failure in polling or building the name is reported as 49 from this
                    // worker thread.
                    sendErro(49);
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
