/*
 * Carries a saved playback position for a video, stored in whole seconds as in the JSON while
 * callers read and write milliseconds.
 */
package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

public class VHXPlayState {
    @SerializedName("videoId")
    private long videoId;

    @SerializedName("timecode")
    private int timecodeInSecs;

    @SerializedName("duration")
    private int durationInSecs;

    @SerializedName("platform")
    private String platform;

    @SerializedName("timestamp")
    private long timestamp;

    public long getTimecode() {
        return TimeUnit.SECONDS.toMillis(timecodeInSecs);
    }

    public void setTimecode(long timecode) {
        // Milliseconds are truncated to whole seconds before the int cast, so setting 1500 stores
        // 1 and getTimecode then returns 1000.
        timecodeInSecs = (int) TimeUnit.MILLISECONDS.toSeconds(timecode);
    }

    public long getDuration() {
        return TimeUnit.SECONDS.toMillis(durationInSecs);
    }

    public void setDuration(long duration) {
        // Same truncation as the timecode: 59999 ms is stored as 59 seconds and read back as
        // 59000.
        durationInSecs = (int) TimeUnit.MILLISECONDS.toSeconds(duration);
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }
}
