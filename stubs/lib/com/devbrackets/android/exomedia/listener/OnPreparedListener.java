package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia 4.x (not served by any registry here): told when the video is ready.
 */
public interface OnPreparedListener {
    void onPrepared();
}
