/*
 * Maps a video response and derives playback data from it. Getters fill gaps with fallbacks, such
 * as the title for the name or an empty description, and push the video id into the DRM info and
 * file entries they return. The file entries are grouped by format and codec into a lazily built
 * map, which also yields the list of quality options offered to the player. The
 * getPlaybackInfoBuilder overloads combine all of this with the saved play state and DRM callback
 * into a PlaybackInfo.Builder.
 */
package com.valrebex.player.vhx.model;

import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.gson.annotations.SerializedName;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.Subtitle;
import com.valrebex.player.core.VideoQuality;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VHXVideoInfo {
    public static final String FORMAT_MP4 = "mp4";
    public static final String FORMAT_HLS = "m3u8";
    public static final String FORMAT_HLS_4K = "m3u8_4k";
    public static final String FORMAT_DASH = "mpd";
    public static final String CODEC_H264 = "h264";
    public static final String CODEC_H265 = "h265";

    private class Embedded {
        @SerializedName("files")
        private List<VHXVideoQuality> qualities;

        @SerializedName("play_state")
        private VHXPlayState playState;
    }

    private class Advertising {
        @SerializedName("_links")
        private Links links;
    }

    private class Duration {
        @SerializedName("seconds")
        private long seconds;
    }

    private class Tracks {
        @SerializedName("subtitles")
        private List<VHXSubtitle> subtitles;
    }

    public enum LiveStatus {
        STARTED("started"),
        DISCONNECTED("disconnected"),
        ENDED("ended"),
        PENDING("pending");

        String name;

        LiveStatus(String name) {
            this.name = name;
        }

        @Override public String toString() {
            return name;
        }

        /**
         * Matches exact, case-sensitive names. Null or any unknown value, such as "Started",
         * yields PENDING rather than null.
         */
        public static LiveStatus fromString(String name) {
            for (LiveStatus v : values()) {
                if (v.name.equals(name)) {
                    return v;
                }
            }

            return PENDING;
        }
    }

    public enum AdaptiveType {
        HLS_H264(FORMAT_HLS, CODEC_H264),
        HLS_H265(FORMAT_HLS, CODEC_H265),
        HLS_4K_H264(FORMAT_HLS_4K, CODEC_H264),
        HLS_4K_H265(FORMAT_HLS_4K, CODEC_H265),
        DASH_H264(FORMAT_DASH, CODEC_H264),
        DASH_H265(FORMAT_DASH, CODEC_H265);

        String format;
        String codec;

        AdaptiveType(String format, String codec) {
            this.format = format;
            this.codec = codec;
        }

        /**
         * A null codec is treated as h264, and the format is lower-cased before matching. For
         * example, ("M3U8", null) gives HLS_H264 and ("mpd", "H265") gives DASH_H265. Formats
         * outside the three adaptive ones, such as mp4, give null.
         */
        public static AdaptiveType find(String format, String codec) {
            if (codec == null || VHXVideoInfo.CODEC_H264.equalsIgnoreCase(codec)) {
                switch (format.toLowerCase()) {
                    case VHXVideoInfo.FORMAT_HLS:
                        return HLS_H264;
                    case VHXVideoInfo.FORMAT_HLS_4K:
                        return HLS_4K_H264;
                    case VHXVideoInfo.FORMAT_DASH:
                        return DASH_H264;
                    default:
                        break;
                }
            } else if (VHXVideoInfo.CODEC_H265.equalsIgnoreCase(codec)) {
                switch (format.toLowerCase()) {
                    case VHXVideoInfo.FORMAT_HLS:
                        return HLS_H265;
                    case VHXVideoInfo.FORMAT_HLS_4K:
                        return HLS_4K_H265;
                    case VHXVideoInfo.FORMAT_DASH:
                        return DASH_H265;
                    default:
                        break;
                }
            }

            return null;
        }
    }

    @SerializedName("live_status")
    private String liveStatus;

    @SerializedName("id")
    private long vhxId;

    @SerializedName("name")
    private String name;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("is_commenting_enabled")
    private boolean isCommentingEnabled;

    @SerializedName("is_free")
    private boolean isFree;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("duration")
    private Duration duration;

    @SerializedName("files_count")
    private int filesCount;

    @SerializedName("subtitles_count")
    private int subtitlesCount;

    @SerializedName("thumbnail")
    private Thumbnail thumbnail;

    @SerializedName("advertising")
    private Advertising advertising;

    @SerializedName("tracks")
    private Tracks tracks;

    @SerializedName("_links")
    private Links links;

    @SerializedName("_embedded")
    private Embedded embedded;

    @SerializedName("metadata")
    private Metadata metadata;

    @SerializedName("drm")
    private DrmInfo drmInfo;

    /**
     * Filled by updateVideoQualityOptions. Adaptive files are keyed by AdaptiveType name and
     * others by quality name plus codec; a later file with the same key replaces an earlier one.
     */
    private final HashMap<String, VHXVideoQuality> qualityMap = new HashMap<>();
    /**
     * Options handed to the player, built together with qualityMap.
     */
    private final ArrayList<VideoQuality> qualityOptions = new ArrayList<>();

    @SerializedName("live_video")
    private Boolean isLiveStream;

    @SerializedName("scheduled_at")
    private Date scheduledAt;

    @SerializedName("status")
    private String status;

    VHXVideoInfo() {}

    public long getVhxId() {
        return vhxId;
    }

    public String getName() {
        // Falls back to the title when the name is absent; both may be null.
        return (name != null) ? name : title;
    }

    public String getDescription() {
        return (description != null) ? description : "";
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    /**
     * Stamps this video's id onto the DRM info on every call, so a callback built from it carries
     * the id.
     */
    public DrmInfo getDrmInfo() {
        if (drmInfo != null) {
            drmInfo.setVhxId(vhxId);
        }

        return drmInfo;
    }

    public boolean isDrmProtected() {
        return drmInfo != null;
    }

    public boolean isFree() {
        return isFree;
    }

    public long getDuration() {
        // Converts seconds to milliseconds, so 90 becomes 90000. A missing or non-positive
        // duration returns Integer.MIN_VALUE instead.
        return (duration != null && duration.seconds > 0) ? TimeUnit.SECONDS.toMillis(duration.seconds) : Integer.MIN_VALUE;
    }

    public VHXPlayState getPlayState() {
        return (embedded != null) ? embedded.playState : null;
    }

    public List<VHXVideoQuality> getAllVideoQualities() {
        if (embedded != null && embedded.qualities != null) {
            // Each call stamps this video's id onto every file entry, and the embedded list itself
            // is returned.
            for (VHXVideoQuality vhxVideoQuality : embedded.qualities) {
                vhxVideoQuality.setVhxId(vhxId);
            }

            return embedded.qualities;
        }

        return new ArrayList<>();
    }

    public String getAdsUrl() {
        // The ads URL is the tag link inside the advertising block, and it is null when either is
        // missing.
        return (advertising != null && advertising.links != null) ? advertising.links.getTag() : null;
    }

    private List<VHXSubtitle> getVHXSubtitles() {
        return (tracks != null && tracks.subtitles != null) ? tracks.subtitles : new ArrayList<VHXSubtitle>();
    }

    public List<Subtitle> getSubtitles() {
        List<Subtitle> subtitles = new ArrayList<>();
        for (VHXSubtitle vhxSubtitle : getVHXSubtitles()) {
            Subtitle subtitle = vhxSubtitle.toSubtitle();
            subtitles.add(subtitle);
        }

        return subtitles;
    }

    public Boolean isLiveStream() {
        return isLiveStream;
    }

    public Boolean isLiveOrPending() {
        // A null live flag counts as not live. A live video with a missing or unknown status maps
        // to PENDING and so counts as live.
        return Boolean.TRUE.equals(isLiveStream)  && getLiveStatus()!= LiveStatus.ENDED;
    }

    public VHXPlaybackStatus getPlaybackStatus() {
        return VHXPlaybackStatus.fromString(status);
    }

    public Date getScheduledAt() {
        return scheduledAt;
    }

    public String getParentName() {
        return (metadata != null) ? metadata.getParentName() : "";
    }

    public String getCustomAdsUrl() {
        return (metadata != null) ? metadata.getCustomAdLink() : null;
    }

    public String getContentType() {
        // Without metadata, the content type defaults to the plain video constant.
        return (metadata != null) ? metadata.getContentType() : MetadataKt.CONTENT_TYPE_VIDEO;
    }

    public LiveStatus getLiveStatus() {
        return LiveStatus.fromString(liveStatus);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof VHXVideoInfo) {
            // Videos with the same id are equal regardless of their other fields.
            return vhxId == ((VHXVideoInfo) o).vhxId;
        }

        return super.equals(o);
    }

    public VHXVideoQuality getAdaptiveQuality() {
        // DRM videos default to the DASH H.264 file and all others to the HLS H.264 one. The
        // result is null when that file is absent.
        return getAdaptiveQuality(isDrmProtected() ? AdaptiveType.DASH_H264 : AdaptiveType.HLS_H264);
    }

    public VHXVideoQuality getAdaptiveQuality(AdaptiveType adaptiveType) {
        // The map is built on first use. When the video has no usable files, it stays empty and is
        // rebuilt on each call.
        if (qualityMap.isEmpty()) {
            updateVideoQualityOptions();
        }

        return qualityMap.get(adaptiveType.name());
    }

    private void updateVideoQualityOptions() {
        // Rebuilds both collections from scratch, map first, since the option list is read out of
        // the map.
        List<VHXVideoQuality> qualities = getAllVideoQualities();
        qualityMap.clear();
        for (VHXVideoQuality quality : qualities) {
            AdaptiveType type = AdaptiveType.find(quality.getFormat(), quality.getCodec());
            if (type != null) {
                qualityMap.put(type.name(), quality);
            } else {
                // Non-adaptive files get a composite key; for example, quality "720p" with codec
                // "h264" becomes "720ph264".
                qualityMap.put(quality.getQualityName() + quality.getCodec(), quality);
            }
        }

        qualityOptions.clear();
        // When present, a DASH H.264 file always leads the option list, including for DRM videos.
        if (qualityMap.containsKey(AdaptiveType.DASH_H264.name())) {
            qualityOptions.add(qualityMap.get(AdaptiveType.DASH_H264.name()));
        }

        // DRM protected videos only get the DASH option, no non-adaptive ones.
        if (qualityMap.isEmpty() || isDrmProtected()) {
            return;
        }

        // Without a DASH option, HLS is offered instead
        if (qualityOptions.isEmpty() && qualityMap.containsKey(AdaptiveType.HLS_H264.name())) {
            qualityOptions.add(qualityMap.get(AdaptiveType.HLS_H264.name()));
        }

        // Adds every MP4 H.264 file after the adaptive entry, in HashMap iteration order, which is
        // not sorted by quality.
        for (String key: qualityMap.keySet()) {
            VHXVideoQuality value = qualityMap.get(key);
            if (value != null && CODEC_H264.equalsIgnoreCase(value.getCodec()) && FORMAT_MP4.equalsIgnoreCase(value.getFormat())) {
                qualityOptions.add(value);
            }
        }
    }

    public List<VideoQuality> getVideoQualities() {
        // Built on first use. An empty result, as for a DRM video without a DASH file, is rebuilt
        // on each call.
        if (qualityOptions.isEmpty()) {
            updateVideoQualityOptions();
        }

        return qualityOptions;
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder() {
        // Prefers the DASH H.264 file and falls back to HLS H.264 whatever the DRM state. The
        // selection may end up null if neither exists.
        VHXVideoQuality selectedQuality = getAdaptiveQuality(AdaptiveType.DASH_H264);
        if (selectedQuality == null) {
            selectedQuality = getAdaptiveQuality(AdaptiveType.HLS_H264);
        }

        return getPlaybackInfoBuilder(getVideoQualities(), selectedQuality);
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder(VHXVideoQuality selectedQuality) {
        return getPlaybackInfoBuilder(getVideoQualities(), selectedQuality);
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder(List<VideoQuality> videoQualities, VideoQuality selectedQuality) {
        VHXPlayState playState = getPlayState();
        // The saved timecode is already in milliseconds; with no play state, playback starts at 0.
        long startTime = (playState != null) ? playState.getTimecode() : 0;
        // Null when the video has no DRM info or the Widevine callback could not be built.
        MediaDrmCallback drmCallback = getDrmInfo() != null ? getDrmInfo().getMediaDrmCallback() : null;
        return new PlaybackInfo.Builder(videoQualities, selectedQuality)
                .setVideoId(getVhxId())
                .setSubtitles(getSubtitles())
                .setVideoTitle(getName())
                .setVideoDescription(getDescription())
                .setVideoThumbnail(getThumbnail() != null ? getThumbnail().getLarge() : null)
                .setVideoDuration(getDuration())
                .setAdsUrl(getAdsUrl())
                .setInitialTime(startTime)
                .setMediaDrmCallback(drmCallback)
                .setIsLive(isLiveOrPending());
    }
}
