package com.devbrackets.android.exomedia.listener;

/**
 * Stand-in for ExoMedia 4.x (not served by any registry here): the control buttons' clicks; a
 * listener returning true has handled the click itself.
 */
public interface VideoControlsButtonListener {
    boolean onPlayPauseClicked();

    boolean onPreviousClicked();

    boolean onNextClicked();

    boolean onRewindClicked();

    boolean onFastForwardClicked();
}
