package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

/**
 * Stand-in for ExoMedia 4.x's VideoView (not served by any registry here): a FrameLayout that
 * plays the given URI in the platform's android.widget.VideoView, with its default controls.
 */
public class VideoView extends FrameLayout {
    private final android.widget.VideoView videoView;
    private final VideoControls videoControls;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new android.widget.VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        TextView titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setBackgroundColor(0x99000000);
        titleView.setPadding(16, 16, 16, 16);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        videoControls = new VideoControls(context, titleView);
        // This stub always attaches these controls and reads none of ExoMedia's XML attributes,
        // unlike ExoMedia's VideoView, which adds its default controls only when asked, as through
        // its useDefaultControls attribute.
        videoView.setMediaController(videoControls);
    }

    public VideoControls getVideoControls() {
        return videoControls;
    }

    public void setOnPreparedListener(final OnPreparedListener listener) {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (listener != null) {
                    listener.onPrepared();
                }
            }
        });
    }

    public void setVideoURI(Uri uri) {
        videoView.setVideoURI(uri);
    }

    public void start() {
        videoView.start();
    }

    /** Stops the video and frees its player. */
    public void release() {
        videoView.stopPlayback();
    }

    public void showControls() {
        videoControls.show();
    }
}
