package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia 4.x (not served by any registry here): told when the controls show or
 * hide.
 */
public interface VideoControlsVisibilityListener {
    void onControlsShown();

    void onControlsHidden();
}
