/*
 * Downloads a URL into a file under a chosen directory and reports start, error, cancel and
 * completion to a listener, passing the caller's tag with each callback. The chained setters
 * (listener, tag, path) must be called before start(), which blocks the calling thread until the
 * body has been read. While start() runs, a one-second task repeated on a shared handler estimates
 * throughput from the downloaded counter. cancelar() only sets a flag that the read loop checks,
 * and the getters expose size, progress and speed.
 */
package br.com.dorrodor.king.downloader.models;

import android.util.Log;

import br.com.dorrodor.king.downloader.interfaces.FileListener;
import br.com.dorrodor.king.downloader.utils.Constants;
import br.com.dorrodor.king.downloader.utils.helper.AlertUtil;
import br.com.dorrodor.king.downloader.utils.helper.JsonUtil;
import br.com.dorrodor.king.downloader.utils.helper.SDCardUtil;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class MyFileDownload {

    private String url;
    private File file;

    private String tag;
    private FileListener fileListener;
    private String name;
    private String absolutePath;
    /**
     * Holds -1 until start() reads the Content-Length header, and stays -1 when the server sends
     * none.
     */
    private long fileSize = -1;
    private int downloaded;
    private int lastGetDownloaded;
    private boolean cancelar = false;
    private boolean erro = false;
    private String pathDir;
    private int speed = 0;
    private boolean run = true;
    private String ext = ".m4a";

    public MyFileDownload(String url) {
        this.url = url;
    }

    /**
     * fileListener must already be set, because onStart is called before anything else.
     */
    public void start() {
        fileListener.onStart(tag);

        InputStream input = null;
        OutputStream output = null;

        try {
            downloaded = 0;

            URL myUrl = new URL(url);
            URLConnection conexao = myUrl.openConnection();
            conexao.setReadTimeout(20000); //set timeout to 20 seconds
            conexao.setConnectTimeout(20000);

            conexao.setDoInput(true);
            conexao.setDoOutput(false);

            int httpResponse;

            // Falls back to the plain HTTP connection when the HTTPS attempt fails
            try {
                httpResponse = ((HttpsURLConnection) conexao).getResponseCode();
            } catch (Exception e) {
                httpResponse = ((HttpURLConnection) conexao).getResponseCode();
            }

            // An error status notifies the listener and ends the download: no body is written
            // and no completion follows.
            if (httpResponse >= 400) {
                Exception exception = new Exception("" + httpResponse);
                erro = true;
                fileListener.onError(tag, exception);
                return;
            }
            // The body is read from a stream opened separately through JsonUtil, while the status,
            // content type and length come from conexao.
            input = new BufferedInputStream(JsonUtil.getInputStream(url));

            String typeFile = conexao.getContentType();
            // Only an exact match of one of these four types changes the extension. A value with
            // parameters such as "audio/mpeg; charset=x" keeps the current ext, which is ".m4a" or
            // the format passed to setPath.
            if (typeFile != null) {
                if (typeFile.equals("audio/mpeg")) {
                    ext = ".mp3";
                } else if (typeFile.equals("audio/mp4")) {
                    ext = ".m4a";
                } else if (typeFile.equals("video/mp4")) {
                    ext = ".mp4";
                } else if (typeFile.equals("video/3gpp")) {
                    ext = ".3gp";
                }
            }

            if (!new File(pathDir).exists()) {
                new File(pathDir).mkdirs();
            }

            // name and pathDir come only from setPath, so it must be called before start().
            file = new File(pathDir, name + ext);
            absolutePath = file.getAbsolutePath();

            try {
                AlertUtil.log("typeFile", "" + conexao.getContentType());
                fileSize = conexao.getContentLength();
            } catch (NumberFormatException e) {
                fileSize = -1;
            } catch (Exception b) {
                b.printStackTrace();
            }

            if (downloaded == 0) {
                output = new BufferedOutputStream(new FileOutputStream(file), 512);
            } else {
                output = new BufferedOutputStream(new FileOutputStream(file, true), 512);
            }

            byte data[] = new byte[512];
            int count;

            // Starts the repeating speed task before the first read, so the first sample covers
            // the first second of transfer.
            speed();

            while ((count = input.read(data)) != -1) {
                // The flag is checked only after a read returns, so a read that blocks delays the
                // cancel. The partial file is left on disk.
                if (cancelar) {
                    Log.i("initDownload", Constants.CANCELAR);
                    fileListener.onCancel(tag);
                    input.close();
                    break;
                } else {
                    downloaded += count;
                    output.write(data, 0, count);
                }
            }
        } catch (ProtocolException e) {
            try {
                // A stream cut short ("unexpected end of stream") leaves the file incomplete, so it
                // ends as an error like any other protocol fault.
                erro = true;
                fileListener.onError(tag, e);
            } catch (Exception b) {
                b.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            erro = true;
            fileListener.onError(tag, e);
        } finally {
            AlertUtil.log("downloadLink", "finally: " + downloaded);
            run = false;

            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            // The speed callback stops however the download ends.
            StaticValues.getInstance().getDurationHandler().removeCallbacks(runSpeed);
            // A cancelled or failed download gets its own callback instead, so onComplete fires at
            // most once and only after a clean end of stream.
            if (!cancelar && !erro) {
                fileListener.onComplete(tag);
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public MyFileDownload setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public MyFileDownload setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public FileListener getFileListener() {
        return fileListener;
    }

    public MyFileDownload setFileListener(FileListener fileListener) {
        this.fileListener = fileListener;
        return this;
    }

    /**
     * Returns null until start() has created the file.
     */
    public String getAbsolutePath() {
        if (file != null)
            return file.getAbsolutePath();
        else
            return null;
    }

    public File getFile() {
        return file;
    }

    public MyFileDownload setPath(String path, String fileName) {
        pathDir = path;
        name = SDCardUtil.validFileName(fileName);
        return this;
    }

    /**
     * format is only a default, because start() replaces it when the content type matches one of
     * its four known types.
     */
    public MyFileDownload setPath(String path, String fileName, String format) {
        ext = format;
        pathDir = path;
        name = SDCardUtil.validFileName(fileName);
        return this;
    }

    public void cancelar() {
        cancelar = true;
    }

    public boolean getCancelar() {
        return cancelar;
    }

    /**
     * The long value is boxed, so the result is -1 rather than null when the size is unknown.
     */
    public Long getFileSize() {
        return fileSize;
    }

    public int getDownloaded() {
        return downloaded;
    }

    /**
     * Records the current byte count as the baseline, then schedules runSpeed to run one second
     * later.
     */
    public void speed() {
        lastGetDownloaded = downloaded;

        StaticValues.getInstance().getDurationHandler().postDelayed(runSpeed, 1000);
    }

    Runnable runSpeed = new Runnable() {
        @Override
        public void run() {
            // Bytes over the last second divided by 1000 with integer division. For example,
            // 1,500,000 minus 1,000,000 gives 500, and fewer than 1000 bytes gives 0.
            speed = (downloaded - lastGetDownloaded) / 1000;
            AlertUtil.log("runSpeed", speed + " || " + downloaded + " - " + lastGetDownloaded);
            // Calling speed() again resets the baseline and reposts this runnable, so it repeats
            // each second until start() removes it in its finally block.
            speed();
        }
    };

    public int getSpeed() {
        return speed;
    }
}
