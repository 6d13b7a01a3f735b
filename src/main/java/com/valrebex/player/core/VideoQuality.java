package com.valrebex.player.core;

/**
 * A quality a video can be played in: its label, and the URL it is played from once fetched.
 */
public abstract class VideoQuality {
    private String label;
    private String url;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public abstract String getMimeType();

    public abstract PlaybackInfo.ContentType getContentType();

    /**
     * Sets the URL of this quality ({@link #setUrl}), fetching it where it is not known yet.
     */
    public abstract void fetchUrl() throws FetchVideoQualityFailedException;
}
