/*
 * Drives an on-screen control overlay for a video player: it registers itself for both player and
 * ad events, builds its view tree lazily, and keeps buttons, time labels and the seek bar in step
 * with playback. Controls are governed on two axes. A bitmask of CONTROL_UI_HIDE_* bits decides
 * which controls appear at all, and a fade in and out, timed by a main-thread Handler, decides
 * whether the overlay is currently up. Taps on the root or the ad container toggle the overlay.
 * Whether auto-hide is allowed is stored as the ad container's clickable flag, which casting turns
 * off. Ads add extra hide bits and restore the saved mask when they finish.
 */
package com.valrebex.player.layer;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.mediarouter.app.MediaRouteButton;

import com.valrebex.player.R;
import com.valrebex.player.chromecast.CastManager;
import com.valrebex.player.core.TextTrack;
import com.valrebex.player.core.VimeoVideoPlayer;
import com.valrebex.player.core.VimeoVideoPlayerAdListener;
import com.valrebex.player.core.VimeoVideoPlayerListener;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The DefaultControlLayer class is a default implementation of {@link ControlLayer} which
 * provides a basic Play/Pause button, time labels, subtitle, quality, cast and fullscreen buttons, with a SeekBar
 */
public class DefaultControlLayer extends ControlLayer implements VimeoVideoPlayerListener, VimeoVideoPlayerAdListener {

    /**
     * Default number of milliseconds the controls stay up after tickle() before hideRunnable runs;
     * setDisplayLength replaces it.
     */
    private static final int DEFAULT_DISPLAY_LENGTH = 3000;
    /**
     * Default length in milliseconds of the show and hide alpha animations.
     */
    private static final int DEFAULT_FADE_DURATION = 300;

    /**
     * Hide bits: a control is visible only while its bit is clear in hideFlags, so bits combine
     * with OR. For example, HIDE_SEEK_BAR | HIDE_FULLSCREEN_BUTTON is 8 | 16 = 24.
     */
    public static final int CONTROL_UI_SHOW_ALL_CONTROLS = 0;
    public static final int CONTROL_UI_HIDE_PLAY_PAUSE = (1 << 0);
    public static final int CONTROL_UI_HIDE_CURRENT_TIME = (1 << 1);
    public static final int CONTROL_UI_HIDE_TOTAL_TIME = (1 << 2);
    public static final int CONTROL_UI_HIDE_SEEK_BAR = (1 << 3);
    public static final int CONTROL_UI_HIDE_FULLSCREEN_BUTTON = (1 << 4);
    public static final int CONTROL_UI_HIDE_SUBTITLES = (1 << 5);
    public static final int CONTROL_UI_HIDE_QUALITY_OPTIONS = (1 << 6);
    public static final int CONTROL_UI_HIDE_MEDIA_ROUTE = (1 << 7);
    public static final int CONTROL_UI_HIDE_REWIND = (1 << 8);
    public static final int CONTROL_UI_HIDE_FORWARD = (1 << 9);

    private VimeoVideoPlayer player;
    /**
     * Bound to the main looper; it posts hideRunnable after the display length, and show() removes
     * any pending post.
     */
    private Handler displayHandler;
    private int displayLength;
    private int fadeDuration;
    /**
     * Current CONTROL_UI_HIDE_* mask, read by checkFlag and changed by setControlUIVisibility and
     * the flag helpers.
     */
    private int hideFlags;
    /**
     * Sticky: once any formatted time has an hour part, every later time is printed with hours,
     * and nothing in this class clears it.
     */
    private boolean showHours;
    /**
     * Writes into timeFormat, which stringForTime empties before each call so results do not pile
     * up.
     */
    private Formatter timeFormatter;
    private StringBuilder timeFormat;
    /**
     * Logical overlay state, set at the start of show() or hide() before the fade ends;
     * containerClicked toggles on it.
     */
    private boolean showing;

    private SeekBar seekBar;
    private ImageView playPauseButton;
    private View controlView;
    private ImageView fullscreenButton;
    private View bufferingSpinner;
    private TextView timeSeparator;
    private TextView currentTime;
    private TextView totalTime;
    private MediaRouteButton mediaRouteButton;
    private ImageView videoQualityButton;
    private ImageView subtitlesButton;
    private FrameLayout rootView;

    /**
     * Hide mask saved when an ad starts and reapplied when the ad finishes.
     */
    private int oldFlags;

    /**
     * Builds the ad controls container here and hands it to the player, so the container exists
     * before getView(). createView then adds it to the root, and isHidingEnabled reads its
     * clickable flag.
     */
    public DefaultControlLayer(VimeoVideoPlayer player) {
        this.player = player;
        player.addVideoPlayerListener(this);
        player.addVideoPlayerAdListener(this);

        displayHandler = new Handler(Looper.getMainLooper());
        displayLength = DEFAULT_DISPLAY_LENGTH;
        fadeDuration = DEFAULT_FADE_DURATION;

        timeFormat = new StringBuilder();
        timeFormatter = new Formatter(timeFormat, Locale.getDefault());

        player.setCustomAdControlsContainer(createAdControlsView(LayoutInflater.from(getPlayer().getContext())));
    }

    public VimeoVideoPlayer getPlayer() {
        return player;
    }

    /**
     * Synchronized lazy creation, so concurrent callers get the same root instead of building two.
     */
    @Override
    public synchronized FrameLayout getView() {
        if (rootView == null) {
            rootView = createView();
        }

        return rootView;
    }

    /**
     * Subclass hook. It may return null, in which case createView adds no spinner and the
     * show/hide buffering methods do nothing.
     */
    protected View createBufferingView(LayoutInflater layoutInflater, ViewGroup parentView) {
        return layoutInflater.inflate(R.layout.buffering_spinner_view, parentView, false);
    }

    /**
     * A full-size clickable layer whose taps go through the same toggle as the root. Its clickable
     * state doubles as the switch that allows hiding.
     */
    private FrameLayout createAdControlsView(LayoutInflater layoutInflater) {
        FrameLayout adControlsLayout = new FrameLayout(layoutInflater.getContext());
        adControlsLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        adControlsLayout.setClickable(true);
        adControlsLayout.setFocusable(true);
        adControlsLayout.setOnClickListener(containerClicked);

        return adControlsLayout;
    }

    protected void showBufferingView() {
        if (bufferingSpinner != null) {
            bufferingSpinner.setVisibility(View.VISIBLE);
        }
    }

    protected void hideBufferingView() {
        if (bufferingSpinner != null) {
            bufferingSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Children are added in order: ad container, then controls, then spinner. A FrameLayout draws
     * later children on top, so the spinner sits above the controls, which sit above the ad layer.
     * If the player is already casting, the cast state is applied at the end so hiding starts out
     * disabled.
     */
    private FrameLayout createView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getPlayer().getContext());
        // The controls_container layout root must be a RootControlView, or this cast fails.
        RootControlView rootView = (RootControlView) layoutInflater.inflate(
                R.layout.controls_container, getPlayer().getParentView(), false);
        rootView.setTouchEventInterceptor(new RootControlView.TouchEventInterceptor() {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return DefaultControlLayer.this.dispatchTouchEvent(ev);
            }
        });
        rootView.setOnClickListener(containerClicked);

        rootView.addView(getPlayer().getCustomAdControlsContainer());

        // Add control view
        controlView = createControlView(layoutInflater, rootView);
        rootView.addView(controlView);

        bufferingSpinner = createBufferingView(layoutInflater, rootView);
        if (bufferingSpinner != null) {
            rootView.addView(bufferingSpinner);
            // The spinner starts invisible until the player reports buffering.
            hideBufferingView();
        }

        // Only adjusts the media route bit in hideFlags; the button's visibility changes the next
        // time setControlUIVisibility applies the mask.
        updateMediaRouteButton();

        if (getPlayer().isCasting()) {
            onCastStateChanged(true);
        }

        return rootView;
    }

    protected View getControlView() {
        return controlView;
    }

    public void setDisplayLength(int displayLength) {
        this.displayLength = displayLength;
    }

    private int getDisplayLength() {
        return displayLength;
    }

    private int getControlUIVisibility() {
        return hideFlags;
    }

    /**
     * Sets the given bits, leaving the others unchanged.
     */
    private void addControlUIVisibilityFlag(int mask) {
        this.hideFlags |= mask;
    }

    /**
     * Clears the given bits, leaving the others unchanged.
     */
    private void removeControlUIVisibilityFlag(int mask) {
        this.hideFlags &= ~mask;
    }

    /**
     * Cancels any pending auto-hide so an earlier tickle cannot fade the controls out, then fades
     * to full alpha. The view is made visible when the fade starts. The end action is cleared so
     * one left by hide() on the view's animator does not make the controls invisible after they
     * fade in.
     */
    public void show() {
        showing = true;

        displayHandler.removeCallbacks(hideRunnable);
        ViewCompat.animate(controlView).alpha(1f).setDuration(fadeDuration)
                .withStartAction(new Runnable() {
                    @Override
                    public void run() {
                        controlView.setVisibility(View.VISIBLE);
                    }
                })
                .withEndAction(null);
    }

    /**
     * Does nothing while hiding is disabled (ad container not clickable, as during casting), and
     * showing stays true. The start action is cleared for the same reason show() clears the end
     * action.
     */
    public void hide() {
        if(!isHidingEnabled()) {
            return;
        }

        showing = false;

        ViewCompat.animate(controlView).alpha(0f).setDuration(fadeDuration)
                .withStartAction(null)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        controlView.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * A tap hides visible controls; otherwise it shows them for the display length.
     */
    private View.OnClickListener containerClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (showing) {
                hide();
            } else {
                tickle();
            }
        }
    };

    public void tickle() {
        tickle(getDisplayLength());
    }

    /**
     * A negative length shows the controls with no scheduled hide, as tickle(-1) does when paused
     * or while dragging the seek bar. Zero posts the hide at once. Because show() removes earlier
     * posts, at most one hide is pending.
     */
    public void tickle(int displayLength) {
        show();
        if (displayLength >= 0) {
            displayHandler.postDelayed(hideRunnable, displayLength);
        }
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Splits whole seconds into parts. For example, 3,725,000 ms gives 3725 s, which is 5 s, 62 %
     * 60 = 2 min and 1 h, printed as "01:02:05". That also sets showHours, so a later 65,000 ms
     * prints "00:01:05", not "01:05".
     */
    public String stringForTime(long timeMs) {
        int totalSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(timeMs);
        int seconds = totalSeconds % 60;
        int minutes = (int) (TimeUnit.SECONDS.toMinutes(totalSeconds) % 60);
        int hours = (int) TimeUnit.SECONDS.toHours(totalSeconds);

        showHours |= hours > 0;
        timeFormat.setLength(0);

        if (showHours) {
            return timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return timeFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Setter for the fade duration to be used when showing and hiding the controls
     *
     * @param duration The duration when showing and hiding controls, in ms
     */
    public void setFadeDuration(int duration) {
        this.fadeDuration = duration;
    }

    /**
     * Stores the enabled state as the ad container's clickable flag. Disabling also forces the
     * controls visible.
     */
    private void setHidingEnabled(boolean enabled) {
        getPlayer().getCustomAdControlsContainer().setClickable(enabled);

        if(!enabled) {
            show();
        }
    }

    private boolean isHidingEnabled() {
        return getPlayer().getCustomAdControlsContainer().isClickable();
    }

    /**
     * When casting starts, hiding is disabled before tickle(), so the hide that tickle schedules
     * is ignored by hide(). When casting ends, auto-hide resumes.
     */
    @Override
    public void onCastStateChanged(boolean casting) {
        setHidingEnabled(!casting);
        tickle();
    }

    @Override
    public void onLoadingVideo() {
    }

    @Override
    public void onVideoPlayerStartedBuffering() {
        showBufferingView();
    }

    @Override
    public void onVideoPlayerFinishedBuffering() {
        hideBufferingView();
    }

    /**
     * Saves the current mask, then adds bits for current time, seek bar, total time, media route,
     * subtitles and quality. Play/pause, fullscreen, rewind and forward keep their prior state.
     */
    @Override
    public void onVideoPlayerAdStarted() {
        oldFlags = getControlUIVisibility();

        setControlUIVisibility(oldFlags |
                CONTROL_UI_HIDE_CURRENT_TIME |
                CONTROL_UI_HIDE_SEEK_BAR |
                CONTROL_UI_HIDE_TOTAL_TIME |
                CONTROL_UI_HIDE_MEDIA_ROUTE |
                CONTROL_UI_HIDE_SUBTITLES |
                CONTROL_UI_HIDE_QUALITY_OPTIONS
        );
    }

    @Override
    public void onVideoPlayerAdFinished() {
        // Reapplies the mask saved at ad start, so any mask change made during the ad is dropped.
        setControlUIVisibility(oldFlags);
    }

    @Override
    public void onVideoPlayerAdTapped() {
        // Routes an ad tap through the same show/hide toggle as a tap on the root.
        containerClicked.onClick(getPlayer().getCustomAdControlsContainer());
    }

    @Override
    public void onVideoPlayerAdClicked() {
    }

    @Override
    public void onVideoPlayerAdSkipped() {
    }

    @Override
    public void onVideoPlayerAdError(Exception exception) {
    }

    /**
     * Public override point. It assigns controlView itself before initViews, because initViews
     * looks up children through that field; createView then stores the same view again.
     */
    public View createControlView(LayoutInflater layoutInflater, FrameLayout rootView) {
        controlView = layoutInflater.inflate(R.layout.default_control_layer, rootView, false);
        initViews();
        return controlView;
    }

    private View.OnClickListener fullscreenPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getPlayer().toggleFullscreen();
            tickle();
        }
    };

    /**
     * Pausing keeps the controls up with tickle(-1); starting playback schedules the normal
     * auto-hide.
     */
    private View.OnClickListener playPausePressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.setSelected(getPlayer().isPlaying());

            if (getPlayer().isPlaying()) {
                getPlayer().pause();
                tickle(-1);
            } else {
                getPlayer().play();
                tickle();
            }
        }
    };

    /**
     * The dialog opens with the player's current quality index checked. A choice is applied at
     * once, and the dialog is dismissed 200 ms later.
     */
    private View.OnClickListener videoQualityPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tickle();
            AlertDialog.Builder builder = new AlertDialog.Builder(getPlayer().getContext());
            final int indexChecked = getPlayer().getSelectedVideoQualityIndex();
            builder.setSingleChoiceItems(getPlayer().getVideoQualityOptions(), indexChecked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    getPlayer().setSelectedVideoQuality(which);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 200);
                }
            });

            builder.show();
        }
    };

    /**
     * Builds a list with "None" at index 0 and the tracks shifted by one. A selected track at list
     * index 1 is checked at 2. With no selection, indexOf returns -1, so "None" (0) is checked. If
     * the track list is null, no dialog is shown, but tickle() has already run.
     */
    private View.OnClickListener subtitlesPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tickle();
            AlertDialog.Builder builder = new AlertDialog.Builder(getPlayer().getContext());
            final List<TextTrack> textTracks = getPlayer().getTextTracks();
            if (textTracks == null) {
                return;
            }
            // Shift by one because of the "None" option at index 0
            int indexChecked = textTracks.indexOf(getPlayer().getSelectedTextTrack()) + 1;

            String[] subtitleStrings = new String[textTracks.size() + 1];
            subtitleStrings[0] = "None";
            for (int i = 0; i < textTracks.size(); i++) {
                subtitleStrings[i + 1] = textTracks.get(i).getName();
            }

            builder.setSingleChoiceItems(subtitleStrings, indexChecked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Subtract one because of the "None" option we manually insert into the adapter
                    getPlayer().setSelectedTextTrackId(which > 0 ? textTracks.get(which - 1).getId() : null);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After the delay, the subtitle button's selected state shows whether
                            // a track is now active.
                            subtitlesButton.setSelected(getPlayer().getSelectedTextTrack() != null);
                            dialog.dismiss();
                        }
                    }, 200);
                }
            });

            builder.show();
        }
    };

    /**
     * Progress is in whole seconds: dragging to 90 seeks to 90,000 ms and updates the time label
     * without waiting for a progress event. Changes not made by the user, such as those from
     * onVideoPlayerProgress, return early and never seek.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progressInSeconds, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            long timecode = TimeUnit.SECONDS.toMillis(progressInSeconds);
            getPlayer().seekToTime(timecode);
            seekBar.setProgress(progressInSeconds);
            if (currentTime != null) {
                currentTime.setText(stringForTime(timecode));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Controls stay up while dragging. On release, auto-hide resumes only if the player is
            // playing.
            tickle(-1);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (getPlayer().isPlaying()) {
                tickle();
            }
        }
    };

    /**
     * Every looked-up view must exist in default_control_layer, since each is used without a null
     * check. The media route button is handed to the cast manager when one exists; otherwise it is
     * removed from layout.
     */
    private void initViews() {
        playPauseButton = controlView.findViewById(R.id.video_action_button);
        currentTime = controlView.findViewById(R.id.video_current_time);
        timeSeparator = controlView.findViewById(R.id.video_time_separator);
        totalTime = controlView.findViewById(R.id.video_total_time);
        subtitlesButton = controlView.findViewById(R.id.subtitles_button);
        videoQualityButton = controlView.findViewById(R.id.video_quality_button);
        mediaRouteButton = controlView.findViewById(R.id.media_route_button);
        fullscreenButton = controlView.findViewById(R.id.fullscreen_button);
        seekBar = controlView.findViewById(R.id.video_seek_bar);

        playPauseButton.setOnClickListener(playPausePressed);
        subtitlesButton.setOnClickListener(subtitlesPressed);
        videoQualityButton.setOnClickListener(videoQualityPressed);
        fullscreenButton.setOnClickListener(fullscreenPressed);
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        if (getPlayer().getCastManager() != null) {
            getPlayer().getCastManager().setUpMediaRouteButton(mediaRouteButton);
        } else {
            mediaRouteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the whole control view until onVideoPlayerStarted shows it. With no playback info, it
     * returns before the mask is applied. Subtitle and quality buttons are set GONE when there is
     * nothing to choose, and the final mask pass skips those two buttons in that case, so they
     * stay gone.
     */
    @Override
    public void onVideoLoaded() {
        controlView.setVisibility(View.GONE);

        if (getPlayer().getPlaybackInfo() == null) {
            return; // No video to load.
        }

        List<?> subtitles = getPlayer().getPlaybackInfo().getSubtitles();

        if (subtitles.isEmpty()) {
            subtitlesButton.setVisibility(View.GONE);
        } else {
            subtitlesButton.setSelected(getPlayer().getSelectedTextTrack() != null);
        }

        String[] videoQualities = getPlayer().getVideoQualityOptions();
        if (videoQualities.length < 2) {
            videoQualityButton.setVisibility(View.GONE);
        }

        setControlUIVisibility(getControlUIVisibility());
    }

    @Override
    public void onTracksLoaded() {

    }

    /**
     * With a positive duration, the seek bar range is in whole seconds (125,400 ms gives a max of
     * 125). Otherwise the stream is treated as live: the seek bar is hidden but keeps its space,
     * the total label shows the live indicator string, and the current time label ends up empty.
     */
    @Override
    public void onVideoPlayerStarted() {
        controlView.setVisibility(View.VISIBLE);
        hideBufferingView();
        playPauseButton.setSelected(true);

        if (getPlayer().getVideoDuration() > 0) {
            seekBar.setVisibility(View.VISIBLE);
            seekBar.setMax((int) TimeUnit.MILLISECONDS.toSeconds(getPlayer().getVideoDuration()));
            seekBar.setProgress((int) TimeUnit.MILLISECONDS.toSeconds(getPlayer().getCurrentTimecode()));
            totalTime.setText(stringForTime(getPlayer().getVideoDuration()));
            timeSeparator.setText("/");
            currentTime.setText(stringForTime(getPlayer().getCurrentTimecode()));
        } else {
            // Is 'live'
            seekBar.setVisibility(View.INVISIBLE);
            currentTime.setText(stringForTime(getPlayer().getCurrentTimecode()));
            totalTime.setText(R.string.video_player_live_indicator_on_text);
            currentTime.setText("");
        }
        tickle();
    }

    /**
     * Keeps the media route bit in line with devices: it is cleared when there is at least one
     * non-guest device and set when there are none. Without a cast manager, the mask is left
     * unchanged.
     */
    private void updateMediaRouteButton() {
        CastManager castManager = getPlayer().getCastManager();
        if (castManager != null) {
            boolean devicesAvailable = castManager.getNonGuestDevicesCount() > 0;
            boolean mediaRouteVisibleFlag = (this.getControlUIVisibility() & CONTROL_UI_HIDE_MEDIA_ROUTE) == 0;
            if (devicesAvailable && !mediaRouteVisibleFlag) {
                removeControlUIVisibilityFlag(CONTROL_UI_HIDE_MEDIA_ROUTE);
            } else if (!devicesAvailable && mediaRouteVisibleFlag) {
                addControlUIVisibilityFlag(CONTROL_UI_HIDE_MEDIA_ROUTE);
            }
        }
    }

    @Override
    public void onVideoPlayerPaused() {
        playPauseButton.setSelected(false);
    }

    @Override
    public void onVideoPlayerResumed() {
        // Resume is where device availability is checked again.
        playPauseButton.setSelected(true);

        // Detect if the cast MediaRoute button needs to be shown.
        updateMediaRouteButton();
    }

    @Override
    public void onVideoPlayerFinished() {
        playPauseButton.setSelected(false);
    }

    @Override
    public void onSubtitleTrackChanged(int newSubtitleTrackIndex) {
    }

    @Override
    public void onVideoPlayerSeeked(long newTimecode) {
    }

    /**
     * Guarded because an error may arrive before the view tree, and so the button, exists.
     */
    @Override
    public void onVideoPlayerError(Exception exception) {
        if (playPauseButton != null) {
            playPauseButton.setSelected(false);
        }
    }

    /**
     * Posts to the seek bar's UI thread and reads the player's timecode when the post runs, not
     * the passed value. setProgress here is not from the user, so seekBarListener ignores it.
     */
    @Override
    public void onVideoPlayerProgress(final long timecode) {
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress((int) TimeUnit.MILLISECONDS.toSeconds(getPlayer().getCurrentTimecode()));
                currentTime.setText(stringForTime(getPlayer().getCurrentTimecode()));
            }
        });
    }

    /**
     * The mask is stored even before the view exists, and onVideoLoaded applies it later. The
     * separator hides if either time bit is set. The seek bar's parent uses INVISIBLE, keeping its
     * layout space, while the others use GONE. Media route, subtitle and quality buttons are
     * touched only when available, and the rewind and forward bits are not applied here.
     */
    public void setControlUIVisibility(int flags) {
        hideFlags = flags;

        if (controlView == null) {
            return;
        }

        checkFlag(playPauseButton, CONTROL_UI_HIDE_PLAY_PAUSE, View.GONE);
        checkFlag(currentTime, CONTROL_UI_HIDE_CURRENT_TIME, View.GONE);
        checkFlag(timeSeparator, CONTROL_UI_HIDE_CURRENT_TIME | CONTROL_UI_HIDE_TOTAL_TIME,
                View.GONE);
        checkFlag(totalTime, CONTROL_UI_HIDE_TOTAL_TIME, View.GONE);

        View seekBarContainer = (View) seekBar.getParent();
        checkFlag(seekBarContainer, CONTROL_UI_HIDE_SEEK_BAR, View.INVISIBLE);
        checkFlag(fullscreenButton, CONTROL_UI_HIDE_FULLSCREEN_BUTTON, View.GONE);

        if (getPlayer().getCastManager() != null) {
            checkFlag(this.mediaRouteButton, CONTROL_UI_HIDE_MEDIA_ROUTE, View.GONE);
        }

        if (getPlayer().getPlaybackInfo() != null) {
            if (!getPlayer().getPlaybackInfo().getSubtitles().isEmpty()) {
                checkFlag(this.subtitlesButton, CONTROL_UI_HIDE_SUBTITLES, View.GONE);
            }

            if (getPlayer().getVideoQualityOptions().length >= 2) {
                checkFlag(this.videoQualityButton, CONTROL_UI_HIDE_QUALITY_OPTIONS, View.GONE);
            }
        }
    }

    @Override
    public void onFullscreenStateChanged(boolean fullscreen) {
        fullscreenButton.setSelected(fullscreen);
    }

    /**
     * Shows the view only when none of the mask bits are set in hideFlags. For the separator's
     * mask 2 | 4 = 6, either time bit hides it.
     */
    public void checkFlag(View view, int mask, int hiddenVisibility) {
        if ((mask & getControlUIVisibility()) == 0) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(hiddenVisibility);
        }
    }

    /**
     * Subclass hook that receives every touch through the RootControlView interceptor; the default
     * returns false.
     */
    protected boolean dispatchTouchEvent(MotionEvent ev) {
        // Do nothing by default
        return false;
    }
}
