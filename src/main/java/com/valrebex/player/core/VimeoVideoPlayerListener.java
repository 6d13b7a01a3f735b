/*
 * Callbacks that a video player implementation calls to report cast and fullscreen changes,
 * loading, text tracks, playback start, pause, resume and end, buffering, progress and seeking,
 * and errors. Each callback carries at most one value.
 */
package com.valrebex.player.core;

/**
 * Receives the state changes of a {@link VimeoVideoPlayer}, on the main thread.
 */
public interface VimeoVideoPlayerListener {
    void onCastStateChanged(boolean isCasting);

    void onFullscreenStateChanged(boolean isFullscreen);

    void onLoadingVideo();

    void onVideoLoaded();

    void onTracksLoaded();

    void onSubtitleTrackChanged(int currentSubtitleTrackIndex);

    void onVideoPlayerStarted();

    void onVideoPlayerPaused();

    void onVideoPlayerResumed();

    void onVideoPlayerFinished();

    void onVideoPlayerStartedBuffering();

    void onVideoPlayerFinishedBuffering();

    void onVideoPlayerProgress(long currentTimecode);

    void onVideoPlayerSeeked(long newTimecode);

    void onVideoPlayerError(Exception exception);
}
