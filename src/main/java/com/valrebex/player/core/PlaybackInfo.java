/*
 * Carries everything needed to play one video. It is built through the nested Builder, which fills
 * a single instance field by field and hands that same instance out from build(). After building,
 * only the selected quality and the initial time can still be changed. The Builder's copy
 * constructor starts a new instance from an existing one, sharing its lists rather than copying
 * them.
 */
package com.valrebex.player.core;

import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * What the player needs to play a video: its qualities and the one selected, subtitles, title,
 * thumbnail, duration, ads, the time to start at and DRM.
 */
public class PlaybackInfo {
    public enum ContentType {
        OTHER, HLS, DASH, SS
    }

    /**
     * Never null: the Builder replaces a null list of qualities or subtitles with an empty one.
     */
    private List<VideoQuality> videoQualities = new ArrayList<>();
    private VideoQuality selectedQuality;
    private long videoId;
    private List<Subtitle> subtitles = new ArrayList<>();
    private String videoTitle;
    private String videoDescription;
    private String videoThumbnail;
    private long videoDuration;
    private String adsUrl;
    private long initialTime;
    private MediaDrmCallback mediaDrmCallback;
    private boolean isLive;

    /**
     * Private, so an instance can only come from Builder.
     */
    private PlaybackInfo() {
    }

    public List<VideoQuality> getVideoQualities() {
        return videoQualities;
    }

    public VideoQuality getSelectedQuality() {
        return selectedQuality;
    }

    /**
     * Can be changed after building; getUrl follows the new choice.
     */
    public void setSelectedQuality(VideoQuality selectedQuality) {
        this.selectedQuality = selectedQuality;
    }

    public long getVideoId() {
        return videoId;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public String getAdsUrl() {
        return adsUrl;
    }

    public long getInitialTime() {
        return initialTime;
    }

    /**
     * The time to start at can likewise be changed after building.
     */
    public void setInitialTime(long initialTime) {
        this.initialTime = initialTime;
    }

    public MediaDrmCallback getMediaDrmCallback() {
        return mediaDrmCallback;
    }

    public boolean isLive() {
        return isLive;
    }

    /**
     * The URL of the selected quality, once fetched.
     */
    public String getUrl() {
        // Null when no quality is selected; otherwise the quality's URL, which stays null until
        // one has been set on it.
        return selectedQuality != null ? selectedQuality.getUrl() : null;
    }

    public static class Builder {
        private final PlaybackInfo info = new PlaybackInfo();

        public Builder(List<VideoQuality> videoQualities, VideoQuality selectedQuality) {
            info.videoQualities = videoQualities != null ? videoQualities : new ArrayList<VideoQuality>();
            info.selectedQuality = selectedQuality;
        }

        /**
         * Copies every field, but the qualities and subtitles lists are the same objects as in
         * playbackInfo, so changing a list through one info changes it in the other.
         */
        public Builder(PlaybackInfo playbackInfo) {
            this(playbackInfo.videoQualities, playbackInfo.selectedQuality);
            info.videoId = playbackInfo.videoId;
            info.subtitles = playbackInfo.subtitles;
            info.videoTitle = playbackInfo.videoTitle;
            info.videoDescription = playbackInfo.videoDescription;
            info.videoThumbnail = playbackInfo.videoThumbnail;
            info.videoDuration = playbackInfo.videoDuration;
            info.adsUrl = playbackInfo.adsUrl;
            info.initialTime = playbackInfo.initialTime;
            info.mediaDrmCallback = playbackInfo.mediaDrmCallback;
            info.isLive = playbackInfo.isLive;
        }

        public Builder setVideoId(long videoId) {
            info.videoId = videoId;
            return this;
        }

        public Builder setSubtitles(List<Subtitle> subtitles) {
            info.subtitles = subtitles != null ? subtitles : new ArrayList<Subtitle>();
            return this;
        }

        public Builder setVideoTitle(String videoTitle) {
            info.videoTitle = videoTitle;
            return this;
        }

        public Builder setVideoDescription(String videoDescription) {
            info.videoDescription = videoDescription;
            return this;
        }

        public Builder setVideoThumbnail(String videoThumbnail) {
            info.videoThumbnail = videoThumbnail;
            return this;
        }

        public Builder setVideoDuration(long videoDuration) {
            info.videoDuration = videoDuration;
            return this;
        }

        public Builder setAdsUrl(String adsUrl) {
            info.adsUrl = adsUrl;
            return this;
        }

        public Builder setInitialTime(long initialTime) {
            info.initialTime = initialTime;
            return this;
        }

        public Builder setMediaDrmCallback(MediaDrmCallback mediaDrmCallback) {
            info.mediaDrmCallback = mediaDrmCallback;
            return this;
        }

        public Builder setIsLive(Boolean isLive) {
            // A null Boolean counts as false.
            info.isLive = Boolean.TRUE.equals(isLive);
            return this;
        }

        /**
         * Returns the same instance on every call, so setters called on the builder afterwards
         * change an info that has already been handed out.
         */
        public PlaybackInfo build() {
            return info;
        }
    }
}
