/*
 * Callbacks for an item identified by a string id: start, completion, progress percent,
 * cancellation and error.
 */
package br.com.dorrodor.king.downloader.interfaces;

public interface FileListener {

    void onStart(String id);

    void onComplete(String id);

    void onConvert(String id, int percent);

    void onCancel(String id);

    void onError(String id, Exception ex);
}
