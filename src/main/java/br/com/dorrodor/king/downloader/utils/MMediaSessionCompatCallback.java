/*
 * Forwards media session transport commands to a MusicService. Most calls are wrapped in
 * try/catch, so an exception thrown by the service is printed instead of reaching the session.
 * Headset hook presses are counted and resolved on the StaticValues duration handler after 300 ms
 * with no further press, so the number of quick presses decides the action.
 */
package br.com.dorrodor.king.downloader.utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import br.com.dorrodor.king.downloader.services.MusicService;
import br.com.dorrodor.king.downloader.utils.helper.StaticValues;

public class MMediaSessionCompatCallback extends MediaSessionCompat.Callback {

    /**
     * Set once by the constructor and dereferenced by every callback, so it must be non-null.
     */
    private MusicService musicService;

    public MMediaSessionCompatCallback(MusicService musicService) {
        this.musicService = musicService;
    }

    @Override
    public void onPlay() {
        super.onPlay();
        try {
            musicService.onStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();
        try {
            musicService.next();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();
        try {
            musicService.previous();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            musicService.tavaTocando = false;
            musicService.pause();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        super.onPlayFromMediaId(mediaId, extras);
    }

    @Override
    public void onSeekTo(long pos) {
        super.onSeekTo(pos);
        // The long position is narrowed to int, and unlike the other callbacks this call has no
        // try/catch.
        musicService.seekTo((int) pos);
    }

    /**
     * Counts the clicks received since the last dispatch.
     */
    public int mClickCount;
    // One headset click toggles playback, two skip forward, three or more go back
    private final Runnable mButtonHandler = new Runnable() {
        @Override
        public void run() {
            if (mClickCount == 1) {
                musicService.togglePlayer();
            } else if (mClickCount == 2) {
                onSkipToNext();
            } else{
                onSkipToPrevious();
            }
            // Resetting here makes the next press sequence count from one again.
            mClickCount = 0;
        }
    };

    @Override
    public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the headset hook key is handled here, and returning true for both down and up
        // events consumes the down event as well. Other keys fall back to the default handling.
        if (ke.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (ke.getAction() == KeyEvent.ACTION_UP && !ke.isLongPress()) {
                onRemoteClick();
            }
            return true;
        } else {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    }

    /**
     * Each click cancels the pending dispatch and reschedules it 300 ms later. For example, three
     * clicks 200 ms apart run the handler once, with mClickCount at 3, about 300 ms after the
     * third click.
     */
    private void onRemoteClick(){
        mClickCount++;
        StaticValues.getInstance().getDurationHandler().removeCallbacks(mButtonHandler);
        StaticValues.getInstance().getDurationHandler().postDelayed(mButtonHandler, 300);
    }
}
