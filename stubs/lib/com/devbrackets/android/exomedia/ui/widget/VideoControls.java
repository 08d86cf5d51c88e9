package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;
import com.devbrackets.android.exomedia.listener.VideoControlsVisibilityListener;

/**
 * Stand-in for ExoMedia 4.x's video controls (not served by any registry here): the platform
 * MediaController with previous and next buttons, and a title line above the video.
 */
public class VideoControls extends MediaController {
    private final TextView titleView;
    private VideoControlsButtonListener buttonListener;
    private VideoControlsVisibilityListener visibilityListener;
    private CharSequence title = "";
    private CharSequence subTitle = "";
    private int hideDelay = 3000;
    private boolean nextEnabled;
    private boolean previousEnabled;

    VideoControls(Context context, TextView titleView) {
        super(context, true);
        this.titleView = titleView;
    }

    public void setButtonListener(VideoControlsButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void setVisibilityListener(VideoControlsVisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public void setTitle(CharSequence title) {
        this.title = title == null ? "" : title;
        updateTitle();
    }

    public void setSubTitle(CharSequence subTitle) {
        this.subTitle = subTitle == null ? "" : subTitle;
        updateTitle();
    }

    /**
     * ExoMedia treats a negative delay as never hiding; here it goes to MediaController.show,
     * where only 0 means that.
     */
    public void setHideDelay(long delay) {
        hideDelay = (int) delay;
    }

    public void setNextButtonEnabled(boolean enabled) {
        nextEnabled = enabled;
        updatePrevNext();
    }

    public void setPreviousButtonEnabled(boolean enabled) {
        previousEnabled = enabled;
        updatePrevNext();
    }

    /**
     * An empty body in this stub, unlike ExoMedia's controls, where this enables or disables the
     * fast-forward button; MediaController's own button is left as it is.
     */
    public void setFastForwardButtonEnabled(boolean enabled) {
    }

    /**
     * Also empty here, unlike ExoMedia, where it enables or disables the rewind button.
     */
    public void setRewindButtonEnabled(boolean enabled) {
    }

    private void updateTitle() {
        titleView.setText(subTitle.length() == 0 ? title : title + " - " + subTitle);
    }

    private void updatePrevNext() {
        setPrevNextListeners(nextEnabled ? new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onNextClicked();
                }
            }
        } : null, previousEnabled ? new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onPreviousClicked();
                }
            }
        } : null);
    }

    @Override
    public void show() {
        show(hideDelay);
    }

    @Override
    public void show(int timeout) {
        super.show(timeout);
        titleView.setVisibility(View.VISIBLE);
        if (visibilityListener != null) {
            visibilityListener.onControlsShown();
        }
    }

    @Override
    public void hide() {
        super.hide();
        titleView.setVisibility(View.GONE);
        if (visibilityListener != null) {
            visibilityListener.onControlsHidden();
        }
    }
}
