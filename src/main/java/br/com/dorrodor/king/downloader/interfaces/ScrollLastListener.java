/*
 * Callback that receives an AdapterMain.MyViewHolder together with its int position.
 */
package br.com.dorrodor.king.downloader.interfaces;

import br.com.dorrodor.king.downloader.utils.adapters_rv.AdapterMain;

public interface ScrollLastListener {
    void onLast(AdapterMain.MyViewHolder myViewHolder, int position);
}
