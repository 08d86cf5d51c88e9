/*
 * One callback that receives any number of strings as varargs, possibly none.
 */
package br.com.dorrodor.king.downloader.interfaces;

public interface ResponseStrings {
    void finished(String... strings);
}
