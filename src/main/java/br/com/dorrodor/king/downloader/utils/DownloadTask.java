/*
 * Runs one music or video download from start to finish and reports the outcome to the
 * FileListener it was given. execute() completes at once for a url that is an existing local file.
 * Otherwise getInfoMusica() can fill in album details from one search request, and initDownload()
 * then does one of three things: reports an existing output file as complete, downloads a direct
 * http url, or asks LinkGenerator to resolve a link. download() builds a MyFileDownload that
 * writes to the path from destino(). Its callbacks lead to terminou(), which handles cover art,
 * tagging or saving the bitmap, and a media scan, or to mError(), which either resolves the link
 * again or reports the error. The pausar, pausado and cancelar flags are shared with playPause()
 * and mediaEscaner(), and title, set by setTag(), is the tag passed in every listener call.
 */
package br.com.dorrodor.king.downloader.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.widget.RemoteViews;

import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.interfaces.FileListener;
import br.com.dorrodor.king.downloader.interfaces.LinkMusicListener;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;
import br.com.dorrodor.king.downloader.models.ItemDownload;
import br.com.dorrodor.king.downloader.models.Link;
import br.com.dorrodor.king.downloader.models.MyFileDownload;
import br.com.dorrodor.king.downloader.utils.conections.LinkGenerator;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.GlideApp;
import br.com.dorrodor.king.downloader.utils.helper.ImageUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import com.bumptech.glide.request.FutureTarget;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;

import org.json.JSONObject;

public class DownloadTask implements Serializable {
    /**
     * The live transfer, null until download() runs; the progress, size and speed getters catch
     * the resulting exception and return their defaults.
     */
    public MyFileDownload task;
    /**
     * Checked by mediaEscaner: while it is set, a finished scan is not reported as complete.
     */
    public boolean cancelar = false;
    /**
     * Set and cleared by playPause together with pausar, and also checked by mediaEscaner.
     */
    public boolean pausado = false;
    public boolean pausar = false;
    public String title, url;
    String sUrl;
    /**
     * -1 until converteu sets 2 or converter sets 4.
     */
    public int state = -1;
    /**
     * Counts failed lookups in getInfoMusica, which retries once before downloading without album
     * info.
     */
    int cNet = 0;
    public ItemDownload itemDownload;
    private Context context;
    /**
     * Counts links delivered by LinkGenerator; only the first two start a download.
     */
    private int complete = 0;
    private LinkGenerator linkGenerator;
    private FileListener fileListener;
    Bitmap albumArt;
    /**
     * Base output folder: the configured download path plus "/Whatlisten", read once in the
     * constructor.
     */
    private String pathDiritory;
    NotificationManager notificationManager;
    /**
     * Notification layout whose pause label playPause rewrites; it is not set in this class.
     */
    RemoteViews downloadControl;

    public DownloadTask() {
    }

    /**
     * Each task gets its own LinkGenerator, with requests tagged "download", so cancelling one
     * task's link request leaves other tasks alone.
     */
    public DownloadTask(Context context, ItemDownload itemDownload, NotificationManager notificationManager, FileListener fileListener) {
        this.context = context;
        this.itemDownload = itemDownload;
        this.notificationManager = notificationManager;
        linkGenerator = new LinkGenerator(context);
        linkGenerator.onlyOneForTime = false;
        linkGenerator.tagRequest = "download";
        this.fileListener = fileListener;
        pathDiritory = StaticValues.getInstance().getConfiguracao(context).path_download + "/Whatlisten";
    }

    public int getProgress() {
        try {
            // A size of 0 or -1 means the total is not known, so 1 is returned rather than a
            // division by it. For example, 2,500,000 of 10,000,000 bytes gives 25.
            if (task.getFileSize() > 0) {
                return (int) ((task.getDownloaded() * 100) / task.getFileSize());
            } else {
                return 1;
            }
        } catch (Exception e) {
            // Reached when task is still null because download() has not run yet.
            return 1;
        }
    }

    /**
     * Downloaded bytes in decimal megabytes with two decimals; for example, 2,500,000 bytes gives
     * "2.50", formatted in the default locale.
     */
    public String getCurrent() {
        try {
            AlertUtil.log("pathDownload", task.getAbsolutePath() + "");
            return String.format("%.2f", (double) task.getDownloaded() / 1000000);
        } catch (Exception e) {
            return "0.00";
        }
    }

    /**
     * Passes the task's own speed value through, or 0 when there is no task yet.
     */
    public int getSpeed() {
        try {
            AlertUtil.log("pathDownload", task.getSpeed() + "");
            return task.getSpeed();
        } catch (Exception e) {
            return  0;
        }
    }

    /**
     * Total size on the same scale as getCurrent.
     */
    public String getSize() {
        try {
            return String.format("%.2f", (double) task.getFileSize() / 1000000);
        } catch (Exception e) {
            return "0.00";
        }
    }

    public void execute(String url) {
        // Kept so playPause can restart the download from the same url.
        this.url = url;
        // A url naming an existing local file is treated as already downloaded: it is reported
        // complete once the start has returned, so the service's queue is not re-entered.
        if (url == null || !new File(url).exists()) {
            getInfoMusica();
        } else {
            StaticValues.getInstance().getDurationHandler().post(new Runnable() {
                @Override
                public void run() {
                    fileListener.onComplete(title);
                }
            });
        }
    }

    /**
     * Only an item without an album name triggers the search, which uses title with a limit of 1,
     * so setTag must be called first.
     */
    public void getInfoMusica() {
        if (itemDownload.music.albumName == null) {
            Request request = new Request.Builder().url("https://api.deezer.com/search?q="
                    + Control.getLinkValid(title) + "&limit=1").build();
            StaticValues.getInstance().getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    try {
                        // Both increments count, so the first failure leaves cNet at 2 after
                        // retrying, and the second failure sees 3 and goes on to initDownload.
                        cNet++;
                        if (cNet < 2)
                            getInfoMusica();
                        else initDownload(url);
                        cNet++;
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The body is closed by try-with-resources; an empty result list throws from
                    // get(0) and leaves the album fields unset.
                    try (ResponseBody responseBody = response.body()) {
                        CardWithVersoes card = Control.getRankingFromDeezer(responseBody.string()).get(0);
                        itemDownload.music.albumName = card.albumName;
                        itemDownload.music.idAlbum = card.idAlbum;
                        itemDownload.music.setFoto(card.getFoto());
                        itemDownload.music.setFotoSmall(card.getFotoSmall());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }finally {
                        // The download starts whether or not the first result could be parsed.
                        initDownload(url);
                    }
                }
            });
        }else
            initDownload(url);
    }

    /**
     * A null url throws from the File constructor, is caught, and gives false.
     */
    public boolean exists(String url) {
        try {
            if (new File(url).exists())
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void getLinkToDownload() {
        AlertUtil.log("dl_control", "getLinkToDownload" + title);
        linkGenerator.setCard(itemDownload.music);
        linkGenerator.tipo = 1;
        try {
            linkGenerator.setLinkMusicListener(new LinkMusicListener() {
                @Override
                public void onComplete(Link link) {
                    // Picks the audio link that matches the configured music quality and stores it
                    // on the item, so later calls reuse it.
                    itemDownload.music.setLink(Control.getLinkAudio(link.links, StaticValues.getInstance().getConfiguracao(context).qualidadeMusic, context));
                    sUrl = itemDownload.music.getLink();
                    if (exists(sUrl))  {
                        AlertUtil.log("linkGeneregionExist", sUrl);
                        fileListener.onComplete(title);
                    } else if (complete < 2) {
                        AlertUtil.log("linkGeneregionNormal", sUrl);
                        // download() runs on its own thread rather than on the thread that
                        // delivers the listener callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                download(sUrl);
                            }
                        }).start();
                    }
                    complete++;
                }

                @Override
                public void onError(int msgErro) {
                    // The generator's integer error code is passed on as the text of the
                    // exception.
                    fileListener.onError(title, new Exception(msgErro + ""));
                }
            });
            linkGenerator.escolherLink();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void initDownload(String url) {
        try {
            sUrl = url;
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The file checks and the download start run off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // An item whose file download() would write already exists is reported as
                    // complete at once.
                    if (arquivoBaixado() == null) {
                        // Anything without "http" in it, including null, and a YouTube page are
                        // sent back through link resolution.
                        if (sUrl != null && sUrl.contains("http") && !sUrl.startsWith(Constants.VIDEO_YOUTUBE)) {
                            download(sUrl);
                        } else {
                            getLinkToDownload();
                        }
                    } else {
                        fileListener.onComplete(title);
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * get() blocks until Glide has decoded a 450x450 RGB_565 bitmap. terminou calls this with 1, a
     * failure retries with 2, and a failure at 2 falls back to fetching the URL directly and then
     * to the bundled background drawable.
     */
    private void loadImage(String url, int cLoad) {
        AlertUtil.log("fotoLoad", url + "");
        FutureTarget<Bitmap> mFutureTarget = GlideApp.with(context).asBitmap()
                .format(com.bumptech.glide.load.DecodeFormat.PREFER_RGB_565)
                .load(url).submit(450, 450);
        try {
            albumArt = mFutureTarget.get();
        } catch (Exception e) {
            e.printStackTrace();
            if (cLoad >= 2) {
                albumArt = Control.getBitmapFromURL(url);
                if (albumArt == null)
                    albumArt = ImageUtil.setPic(context.getResources(), R.drawable.background);
            } else
                loadImage(url, cLoad + 1);
        }
    }


    private void download(String link) {
        AlertUtil.log("dl_control", "download" + title);
        // The subtitle stands in for a missing album here, so destino and the later tagging both
        // see the same album value.
        if (itemDownload.music.albumName == null)
            itemDownload.music.albumName = itemDownload.music.getSubTitulo();
        AlertUtil.log("linkDownload", link + "");
        if (!Control.isOnline(context)) {
            // This goes to mError's general branch, which calls onError and deletes any file a
            // previous task left.
            mError(new Exception("Disconectado"));
        } else {
            try {
                task = new MyFileDownload(link).setFileListener(new FileListener() {
                    @Override
                    public void onCancel(String tag) {
                        cancelar();
                        // what a cancelled download wrote goes, as after an error
                        delete();
                    }

                    @Override
                    public void onComplete(String tag) {
                        terminou();
                    }

                    @Override
                    public void onError(String tag, Exception e) {
                        mError(e);
                    }

                    @Override
                    public void onConvert(String tag, int percent) {
                    }

                    @Override
                    public void onStart(String tag) {

                    }
                }).setTag(title);
                // The path must be set before start(), because arquivoBaixado looks for the file
                // under this same folder and name.
                String[] destino = destino();
                task.setPath(destino[0], destino[1]);
                task.start();
            } catch (Exception e) {
                // Errors while creating or starting the task are only logged; no listener call is
                // made.
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    public void mError(Throwable error) {
        // An error whose message is exactly "Server erro" is dropped without any listener call.
        if (error != null && error.getMessage() != null && error.getMessage().equals("Server erro"))
            return;
        if (error instanceof FileNotFoundException) {
            // A FileNotFoundException clears the stored link and resolves a new one; the cleared
            // sUrl keeps a restart from reusing the old link.
            itemDownload.music.setLink(null);
            sUrl = null;
            getLinkToDownload();
            AlertUtil.log("FileErro2", "FileNotFoundException");
        } else {
            try {
                error.printStackTrace();
                // Any other error is wrapped in a new Exception, reported through
                // fileListener.onError, and the partial file is deleted.
                throw new Exception(error);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                fileListener.onComplete(title);
            } catch (FileNotFoundException e) {

            } catch (Exception e) {
                fileListener.onError(title, e);
                e.printStackTrace();
                delete();
            }
        }
    }


    public void terminou() {
        try {
            String url = itemDownload.music.getFoto();
            // Cover URLs from that image host are switched from the 250x250 variant to the 500x500
            // one before loading.
            if (itemDownload.music.getFoto() != null && itemDownload.music.getFoto().contains("dzcdn.net"))
                url = (itemDownload.music.getFoto()).replace("250x250-000000-80-0-0.jpg", "500x500-000000-80-0-0.jpg");
            // The cover is loaded before branching, because both converteu's tagging and
            // saveBitmap use albumArt.
            loadImage(url, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AlertUtil.log("dl_control", "terminou" + title);
            if (itemDownload.tipo == 0) {
                converteu();
            } else {
                if (itemDownload.tipo == 1)
                    Control.saveBitmap(itemDownload.music.getSubTitulo() + Constants.TAG_DIV + itemDownload.music.albumName + Constants.TAG_DIV, albumArt);
                String pathFile = task.getAbsolutePath();
                itemDownload.music.setLink(pathFile);
                mediaEscaner(pathFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Only this exact out-of-space message is turned into a listener error; other failures
            // are just logged.
            if (e.getMessage() != null && e.getMessage().equals("write failed: ENOSPC (No space left on device)"))
                fileListener.onError(title, new Exception(Constants.error_memory));
        }

    }

    public void converteu() {
        // The tags are written to the .mp3 version of the downloaded path; setMusicTags returns
        // the path it actually used, and that path becomes the item's link.
        state = 2;
        AlertUtil.log("fileDownload", task.getAbsolutePath() + "");
        String pathFile = task.getAbsolutePath().replace(".m4a", ".mp3");
        try {
            pathFile = Control.setMusicTags(pathFile, itemDownload.music.getTitulo(), itemDownload.music.albumName, itemDownload.music.getSubTitulo(), "", "", albumArt, context);
            itemDownload.music.setLink(pathFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The scan runs even when tagging failed, on the .mp3 path as it was computed.
        mediaEscaner(pathFile);
    }

    /**
     * Completion is reported only after the media scanner has indexed the file, and not while the
     * task is paused or cancelled.
     */
    private void mediaEscaner(final String pathFile) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{pathFile}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        AlertUtil.log("dl_control", pathFile);
                        if (!pausado && !cancelar)
                            fileListener.onComplete(title);
                    }
                });
    }

    private void converter() {
        List<String> in = new ArrayList<>();
        // The input is passed as a file URI string, the form the converter service's intent extras
        // carry.
        in.add(Uri.fromFile(task.getFile()).toString());

        String pathFile = task.getAbsolutePath().replace(".m4a", ".mp3");


        final File outputFile = new File(pathFile);
        String qualidade;
        StringBuffer ffmpeg = new StringBuffer().append("-hide_banner")
                .append(" -map 0:a")
                .append(" -map_metadata 0:g");
        // Maps the configured bitrate to a LAME VBR quality level, where lower is better; for
        // example, 128 gives "6", and any value not listed gives the best quality, "0".
        switch (StaticValues.getInstance().getConfiguracao(context).qualidadeMusic) {
            case 64:
                qualidade = "9";
                break;
            case 96:
                qualidade = "8";
                break;
            case 128:
                qualidade = "6";
                break;
            case 192:
                qualidade = "3";
                break;
            default:
                qualidade = "0";
        }

        // map_metadata (-map_metadata 0:g) -> copia metadados globais

        // apenas propriedades globais e stream de áudio
        ffmpeg.append(" -codec:a libmp3lame -q:a " + qualidade + " ");

        // Empty, so the env-vars extra is sent as "{}".
        Map<String, String> env = new HashMap<>();

        Intent jobIntent = new Intent()
                .setAction("br.com.dorrodor.action.add_job")
                .setPackage("br.com.dorrodor")
                .putExtra("ConverterService:JobTitle", SDCardUtil.validFileName(title))
                .putStringArrayListExtra("ConverterService:JobCmdInputUris", (ArrayList<String>) in)
                .putExtra("ConverterService:JobCmdOutputArgs", ffmpeg.toString())
                .putExtra("ConverterService:JobCmdOutputUri",
                        Uri.fromFile(outputFile).toString())
                .putExtra("ConverterService:JobCmdOutputFmt", "mp3")
                .putExtra("ConverterService:JobCmdOutputEnvVars",
                        new JSONObject(env).toString());

        // The conversion runs in the other package's service; this task only records state 4 and
        // tells the listener through onConvert.
        context.startService(jobIntent);
        state = 4;
        fileListener.onConvert(title, 4);
    }

    public void notificar(int id, Notification notification) {
        try {
            // Fetched lazily, since the no-argument constructor leaves the manager null.
            if (notificationManager == null)
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playPause() {
        // pausar set means the download is currently paused: pausing stops the transfer, and
        // resuming restarts it from initDownload with the saved url. downloadControl must be set
        // before this is called.
        if (pausar) {
            pausar = false;
            pausado = false;
            initDownload(url);
            downloadControl.setTextViewText(R.id.txtPausar, "Pausar");
        } else {
            pausar = true;
            pausado = true;
            cancelar();
            downloadControl.setTextViewText(R.id.txtPausar, "Continuar");
        }
    }

    public void cancelar() {
        try {
            // Cancels a pending link request by tag and then the transfer. Before download()
            // creates task, only the link request is stopped, and the null task's exception is
            // caught.
            linkGenerator.cancel(Constants.DOWNLOAD + title);
            AlertUtil.log("dl_control", "cancelar" + title);
            task.cancelar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void delete() {
        try {
            // Deletes the partial file this task wrote.
            new File(task.getAbsolutePath()).delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The folder and the file name (before its extension) of this item. tipo 0 downloads into
     * "/temp" for later tagging. tipo 1 uses TAG_DIV separators, which are matched again by
     * saveBitmap in terminou. Other types go to "/videos". Without album info the subtitle stands
     * for the album, as download() sets it.
     */
    private String[] destino() {
        String titulo = itemDownload.music.getTitulo();
        String subTitulo = itemDownload.music.getSubTitulo();
        String album = itemDownload.music.albumName != null ? itemDownload.music.albumName : subTitulo;
        if (itemDownload.tipo == 0) {
            // For example, title "Song", subtitle "Artist" and no album give the folder
            // pathDiritory + "/temp" and the name "Song - Artist - Artist".
            return new String[]{pathDiritory + "/temp", titulo + " - " + subTitulo + " - " + album};
        } else if (itemDownload.tipo == 1) {
            return new String[]{pathDiritory, titulo + Constants.TAG_DIV + subTitulo + Constants.TAG_DIV + album + Constants.TAG_DIV};
        }
        return new String[]{pathDiritory + "/videos", titulo + " - " + subTitulo};
    }

    /**
     * The file download() writes for this item, with any of the extensions MyFileDownload gives,
     * when it exists.
     */
    private File arquivoBaixado() {
        // Names are cleaned with getValidFileName before matching, and the extensions are tried in
        // order, so the first existing one is returned.
        String[] destino = destino();
        for (String ext : new String[]{".mp3", ".m4a", ".mp4", ".3gp"}) {
            File file = new File(destino[0], Control.getValidFileName(destino[1]) + ext);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * title is the search query in getInfoMusica and the tag in every listener call, so it must be
     * set before execute.
     */
    public void setTag(String title) {
        this.title = title;
    }
}
