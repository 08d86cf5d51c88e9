/*
 * Declares one callback that hands a single string result to its listener.
 */
package br.com.dorrodor.king.downloader.interfaces;

public interface AsyncResponse {
    void processFinish(String s);
}
