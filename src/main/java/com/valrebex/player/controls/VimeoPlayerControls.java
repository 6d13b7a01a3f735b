/*
 * Extends DefaultControlLayer with the app's controls and forwards player events to a single
 * VimeoPlayerControlsListener. createControlView wires the subtitles, previous and next buttons,
 * and adds a live message and a ContinuousPopupView over the root view. Before that, the
 * visibility setters only store flags, which are applied once the buttons exist. The profile flags
 * are kept so that showAllControls can restore them after hideAllControls. When a non-live video
 * finishes with continuous playback on and a next media present, a five-second countdown comes
 * before onVideoEnded(true, true).
 */
package com.valrebex.player.controls;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrebex.player.R;
import com.valrebex.player.core.VimeoVideoPlayer;
import com.valrebex.player.layer.DefaultControlLayer;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The app's controls: those of {@link DefaultControlLayer} with previous and next buttons, a
 * subtitles button handled by the app, a live event message, continuous playback into the next
 * media and a seek bar outside the player; what happens is told to a
 * {@link VimeoPlayerControlsListener}.
 */
public class VimeoPlayerControls extends DefaultControlLayer {

    private static final int CONTINUOUS_PLAYBACK_COUNTDOWN_SECONDS = 5;

    /**
     * The hide flags of all the listed controls combined; the previous and next buttons are not
     * covered and are hidden through allControlsHidden instead.
     */
    private static final int ALL_CONTROLS_HIDDEN = CONTROL_UI_HIDE_PLAY_PAUSE | CONTROL_UI_HIDE_CURRENT_TIME
            | CONTROL_UI_HIDE_TOTAL_TIME | CONTROL_UI_HIDE_SEEK_BAR | CONTROL_UI_HIDE_FULLSCREEN_BUTTON
            | CONTROL_UI_HIDE_SUBTITLES | CONTROL_UI_HIDE_QUALITY_OPTIONS | CONTROL_UI_HIDE_MEDIA_ROUTE;

    public interface VimeoPlayerControlsListener {
        void setupContinuousPopupForNextMedia(ContinuousPopupView continuousPopupView);

        void onSubtitlesAvailable();

        void onSubtitlesButtonPressed();

        void onVideoEnded(boolean hasEnded, boolean playNext);

        void onFullscreen(boolean fullscreen);

        void goToNextMedia();

        void goToPreviousMedia();

        void onControlsVisibilityChanged(boolean isShowing);

        void onError(Exception exception);
    }

    private final Context context;
    private VimeoPlayerControlsListener controlsListener;
    private VimeoPlayerControlsConfig config = new VimeoPlayerControlsConfig();
    /**
     * The flags of the current profile. showAllControls goes back to these rather than to all
     * controls, so a fixed fullscreen profile keeps its fullscreen button hidden.
     */
    private int profileFlags = CONTROL_UI_SHOW_ALL_CONTROLS;
    private boolean hasPreviousMedia;
    private boolean hasNextMedia;
    private boolean allControlsHidden;
    private ProgressBar customBufferingSpinner;

    private View previousButton;
    private View nextButton;
    private TextView liveMessageView;
    private ContinuousPopupView continuousPopupView;

    public VimeoPlayerControls(VimeoVideoPlayer player, Context context) {
        super(player);
        this.context = context;
    }

    public void setControlsListener(VimeoPlayerControlsListener controlsListener) {
        this.controlsListener = controlsListener;
    }

    public VimeoPlayerControlsConfig getConfig() {
        return config;
    }

    public void setConfig(VimeoPlayerControlsConfig config) {
        this.config = config;
        SeekBar outerSeekBar = config.getOuterSeekBar();
        if (outerSeekBar != null) {
            // The outer seek bar counts in seconds, so a drag to 95 seeks to 95,000 ms. Only
            // changes made by the user seek, so the progress set from onVideoPlayerProgress does
            // not seek back.
            outerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressInSeconds, boolean fromUser) {
                    if (fromUser) {
                        getPlayer().seekToTime(TimeUnit.SECONDS.toMillis(progressInSeconds));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    public void setHasPreviousMedia(boolean hasPreviousMedia) {
        this.hasPreviousMedia = hasPreviousMedia;
        updateMediaButtons();
    }

    public void setHasNextMedia(boolean hasNextMedia) {
        this.hasNextMedia = hasNextMedia;
        updateMediaButtons();
    }

    public void setProfile(VimeoPlayerControlProfile profile) {
        // The flags are kept for showAllControls and are also applied at once.
        profileFlags = profile == VimeoPlayerControlProfile.FIXED_FULLSCREEN
                ? CONTROL_UI_HIDE_FULLSCREEN_BUTTON : CONTROL_UI_SHOW_ALL_CONTROLS;
        setControlUIVisibility(profileFlags);
    }

    public void setCustomBufferingSpinner(ProgressBar customBufferingSpinner) {
        this.customBufferingSpinner = customBufferingSpinner;
    }

    /**
     * Shows a message over the video, such as when a live event starts or that it has ended.
     */
    public void showLiveMessage(String message) {
        // liveMessageView is assigned only in createControlView, so the control view must exist by
        // the time the text is set.
        getView();
        liveMessageView.setText(message);
        liveMessageView.setVisibility(View.VISIBLE);
    }

    public void hideAllControls() {
        allControlsHidden = true;
        setControlUIVisibility(ALL_CONTROLS_HIDDEN);
        updateMediaButtons();
    }

    public void showAllControls() {
        allControlsHidden = false;
        setControlUIVisibility(profileFlags);
        updateMediaButtons();
    }

    @Override
    public View createControlView(LayoutInflater layoutInflater, FrameLayout rootView) {
        View controlView = super.createControlView(layoutInflater, rootView);

        controlView.findViewById(R.id.subtitles_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tickle();
                if (controlsListener != null) {
                    controlsListener.onSubtitlesButtonPressed();
                }
            }
        });
        previousButton = controlView.findViewById(R.id.previous_button);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsListener != null) {
                    controlsListener.goToPreviousMedia();
                }
            }
        });
        nextButton = controlView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlsListener != null) {
                    controlsListener.goToNextMedia();
                }
            }
        });
        // Applies the previous and next flags that were set before the buttons existed.
        updateMediaButtons();

        // The live message fills the root view, centred, and stays hidden until showLiveMessage;
        // each new video hides it again.
        liveMessageView = new TextView(context);
        liveMessageView.setGravity(Gravity.CENTER);
        liveMessageView.setVisibility(View.GONE);
        rootView.addView(liveMessageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The popup sits at the bottom end of the root view, hidden until a video finishes with a
        // next media to play.
        continuousPopupView = new ContinuousPopupView(context);
        continuousPopupView.setVisibility(View.GONE);
        rootView.addView(continuousPopupView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        return controlView;
    }

    /**
     * Does nothing until createControlView has found the buttons; each button shows only when its
     * media exists and the controls are not all hidden.
     */
    private void updateMediaButtons() {
        if (previousButton == null) {
            return;
        }
        previousButton.setVisibility(hasPreviousMedia && !allControlsHidden ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(hasNextMedia && !allControlsHidden ? View.VISIBLE : View.GONE);
    }

    @Override
    public void show() {
        super.show();
        if (controlsListener != null) {
            controlsListener.onControlsVisibilityChanged(true);
        }
    }

    @Override
    public void hide() {
        super.hide();
        // Controls stay shown while hiding is disabled (as while casting)
        if (controlsListener != null && getPlayer().getCustomAdControlsContainer().isClickable()) {
            controlsListener.onControlsVisibilityChanged(false);
        }
    }

    @Override
    protected void showBufferingView() {
        // A custom spinner replaces the base buffering view; hiding it as INVISIBLE keeps its
        // space in its own layout.
        if (customBufferingSpinner != null) {
            customBufferingSpinner.setVisibility(View.VISIBLE);
        } else {
            super.showBufferingView();
        }
    }

    @Override
    protected void hideBufferingView() {
        if (customBufferingSpinner != null) {
            customBufferingSpinner.setVisibility(View.INVISIBLE);
        } else {
            super.hideBufferingView();
        }
    }

    @Override
    public void onTracksLoaded() {
        super.onTracksLoaded();
        // The listener hears of subtitles only when the player has at least one text track.
        if (controlsListener != null && !getPlayer().getTextTracks().isEmpty()) {
            controlsListener.onSubtitlesAvailable();
        }
    }

    @Override
    public void onFullscreenStateChanged(boolean fullscreen) {
        super.onFullscreenStateChanged(fullscreen);
        if (controlsListener != null) {
            controlsListener.onFullscreen(fullscreen);
        }
    }

    @Override
    public void onVideoPlayerStarted() {
        super.onVideoPlayerStarted();
        // A new video clears any live message and stops a countdown left over from the previous
        // one, so that countdown's callback cannot fire during this video.
        liveMessageView.setVisibility(View.GONE);
        continuousPopupView.cancel();
        continuousPopupView.setVisibility(View.GONE);
        SeekBar outerSeekBar = config.getOuterSeekBar();
        if (outerSeekBar != null) {
            long duration = getPlayer().getVideoDuration();
            // With no known duration (0 or less) the bar is made INVISIBLE and its max is clamped
            // to 0; a 95,400 ms video gives a max of 95.
            outerSeekBar.setVisibility(duration > 0 ? View.VISIBLE : View.INVISIBLE);
            outerSeekBar.setMax((int) TimeUnit.MILLISECONDS.toSeconds(Math.max(duration, 0)));
        }
    }

    @Override
    public void onVideoPlayerProgress(long timecode) {
        super.onVideoPlayerProgress(timecode);
        SeekBar outerSeekBar = config.getOuterSeekBar();
        if (outerSeekBar != null) {
            // Truncated to whole seconds, matching the max set when the video started.
            outerSeekBar.setProgress((int) TimeUnit.MILLISECONDS.toSeconds(timecode));
        }
    }

    @Override
    public void onVideoPlayerError(Exception exception) {
        super.onVideoPlayerError(exception);
        if (controlsListener != null) {
            controlsListener.onError(exception);
        }
    }

    @Override
    public void onVideoPlayerFinished() {
        super.onVideoPlayerFinished();
        // The end of a live stream is the live stream manager's to handle
        if (controlsListener == null || getPlayer().isLive()) {
            return;
        }
        // Without continuous playback or a next media, the video simply ends with playNext false.
        if (!config.getContinuousPlayback() || !hasNextMedia) {
            controlsListener.onVideoEnded(true, false);
            return;
        }
        // Made visible, then handed to the listener to fill in with the next media's details
        // before the countdown starts.
        continuousPopupView.setVisibility(View.VISIBLE);
        controlsListener.setupContinuousPopupForNextMedia(continuousPopupView);
        // Runs after five seconds, or at once when the popup is tapped; onVideoEnded(true, true)
        // then tells the listener to play the next media. The listener is checked again because it
        // may have been cleared during the countdown.
        continuousPopupView.startCountdown(CONTINUOUS_PLAYBACK_COUNTDOWN_SECONDS, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                continuousPopupView.setVisibility(View.GONE);
                if (controlsListener != null) {
                    controlsListener.onVideoEnded(true, true);
                }
                return Unit.INSTANCE;
            }
        });
    }
}
