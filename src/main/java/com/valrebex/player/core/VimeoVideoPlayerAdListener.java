package com.valrebex.player.core;

/**
 * Receives the ad events of a {@link VimeoVideoPlayer}.
 */
public interface VimeoVideoPlayerAdListener {
    void onVideoPlayerAdStarted();

    void onVideoPlayerAdFinished();

    void onVideoPlayerAdTapped();

    void onVideoPlayerAdClicked();

    void onVideoPlayerAdSkipped();

    void onVideoPlayerAdError(Exception exception);
}
