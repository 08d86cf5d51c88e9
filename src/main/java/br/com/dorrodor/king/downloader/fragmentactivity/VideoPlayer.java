/*
 * Plays one video, taken from the "videos" list argument at index "position", with the ExoMedia
 * VideoView and starts playback once the player is prepared. Full screen follows the player
 * controls: when they hide, the system bars are hidden; when they reappear while any system UI
 * flag is still set, the stable flags with bars visible are restored. FullScreenListener records
 * the latest system UI visibility and shows the controls whenever the status bar comes back, so
 * the two listeners drive each other. onDestroy releases the player and gives the window its
 * normal bars back.
 */
package br.com.dorrodor.king.downloader.fragmentactivity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.dorrodor.king.downloader.R;
import br.com.dorrodor.king.downloader.models.CardWithVersoes;

import com.devbrackets.android.exomedia.listener.VideoControlsButtonListener;
import com.devbrackets.android.exomedia.ui.widget.VideoView;

import java.util.List;

public class VideoPlayer extends Fragment implements com.devbrackets.android.exomedia.listener.OnPreparedListener {

    private CardWithVersoes video;
    private View view;
    private VideoView videoView;
    /**
     * Created with the fragment because ControlsVisibilityListener reads its lastVisibility.
     */
    private FullScreenListener fullScreenListener = new FullScreenListener();
    private int position = 0;
    private List<CardWithVersoes> videos;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.video_player, container, false);

        videos = getArguments().getParcelableArrayList("videos");
        position = getArguments().getInt("position");
        // position must be a valid index into videos, otherwise get throws.
        video = videos.get(position);

        setupVideoView();

        initUiFlags();

        if(videoView.getVideoControls() != null) {
            videoView.getVideoControls().setVisibilityListener(new ControlsVisibilityListener());
            // Each handler returns false, leaving the click unhandled here so the controls run
            // their default action.
            videoView.getVideoControls().setButtonListener(new VideoControlsButtonListener(){
                @Override
                public boolean onPlayPauseClicked() {
                    return false;
                }

                @Override
                public boolean onPreviousClicked() {
                    return false;
                }

                @Override
                public boolean onNextClicked() {
                    return false;
                }

                @Override
                public boolean onRewindClicked() {
                    return false;
                }

                @Override
                public boolean onFastForwardClicked() {
                    return false;
                }
            });
        }

        return view;
    }

    private void setUiFlags(boolean fullscreen) {
        if (getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            if (decorView != null) {
                // Full screen adds FULLSCREEN, HIDE_NAVIGATION and LOW_PROFILE to the three layout
                // flags the stable set already has.
                int flags = fullscreen ? getFullscreenUiFlags() : getStableUiFlags();
                decorView.setSystemUiVisibility(flags);
            }
        }
    }

    private void goFullscreen() {
        setUiFlags(true);
    }

    private void exitFullscreen() {
        setUiFlags(false);
    }

    private void setupVideoView() {
        videoView = (VideoView) view.findViewById(R.id.video_view);

        videoView.getVideoControls().setNextButtonEnabled(true);
        videoView.getVideoControls().setPreviousButtonEnabled(true);
        videoView.getVideoControls().setTitle(video.getTitulo());
        videoView.getVideoControls().setSubTitle(video.albumName);
        // The controls hide 2000 ms after being shown, which triggers goFullscreen through the
        // visibility listener.
        videoView.getVideoControls().setHideDelay(2000);
        videoView.getVideoControls().setFastForwardButtonEnabled(true);
        videoView.getVideoControls().setRewindButtonEnabled(true);

        // The listener is set before the URI so onPrepared, and with it start(), fires once
        // loading is done.
        videoView.setOnPreparedListener(this);
        videoView.setVideoURI(Uri.parse(video.getLink()));
    }

    @Override
    public void onPrepared() {
        videoView.start();
    }

    private void initUiFlags() {
        if (getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            if (decorView != null) {
                // The stable flags lay content out beneath the bars while keeping them visible, so
                // hiding the bars later does not resize the layout.
                decorView.setSystemUiVisibility(getStableUiFlags());
                decorView.setOnSystemUiVisibilityChangeListener(fullScreenListener);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released before the window flags are reset.
        videoView.release();

        if (getActivity() != null) {
            View decorView = getActivity().getWindow().getDecorView();
            if (decorView != null) {
                // Clearing all flags and the listener on destroy gives the bars back to the rest
                // of the activity.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                // Removing the listener stops it from calling into a videoView that is already
                // released.
                decorView.setOnSystemUiVisibilityChangeListener(null);
            }
        }
    }

    private int getFullscreenUiFlags() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    private int getStableUiFlags() {
        // Only layout flags, so the bars stay visible while content keeps the full-screen layout.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    }

    private class FullScreenListener implements android.view.View.OnSystemUiVisibilityChangeListener {
        private int lastVisibility = 0;

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Kept so onControlsShown can tell whether any system UI flag is still in effect.
            lastVisibility = visibility;

            // A clear FULLSCREEN bit means the status bar is visible, for example after the user
            // swipes it in.
            boolean barsShown = (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
            if (barsShown) {
                videoView.showControls();
            }
        }
    }


    private class ControlsVisibilityListener implements com.devbrackets.android.exomedia.listener.VideoControlsVisibilityListener {
        @Override
        public void onControlsShown() {
            // With lastVisibility 0 the bars are already normal and nothing changes; any set flag
            // makes the controls restore the stable flags.
            if (fullScreenListener.lastVisibility != 0) {
                exitFullscreen();
            }
        }

        @Override
        public void onControlsHidden() {
            // Hiding the controls hides the system bars as well.
            goFullscreen();
        }
    }
}
