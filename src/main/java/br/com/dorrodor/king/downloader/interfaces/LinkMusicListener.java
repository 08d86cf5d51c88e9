/*
 * Callback pair: onComplete receives a Link, and onError receives an int status.
 */
package br.com.dorrodor.king.downloader.interfaces;

import br.com.dorrodor.king.downloader.models.Link;

public interface LinkMusicListener {
    void onComplete(Link link);

    void onError(int status);
}
