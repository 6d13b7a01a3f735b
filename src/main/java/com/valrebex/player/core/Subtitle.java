package com.valrebex.player.core;

/**
 * A side-loaded subtitle of a video: its label and the URLs (or local paths) of its SRT and VTT files.
 */
public class Subtitle {
    private String name;
    private String srtUrl;
    private String vttUrl;
    private String languageCode;

    public Subtitle() {
    }

    public Subtitle(String name, String srtUrl, String vttUrl) {
        this.name = name;
        this.srtUrl = srtUrl;
        this.vttUrl = vttUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSrtUrl() {
        return srtUrl;
    }

    public void setSrtUrl(String srtUrl) {
        this.srtUrl = srtUrl;
    }

    public String getVttUrl() {
        return vttUrl;
    }

    public void setVttUrl(String vttUrl) {
        this.vttUrl = vttUrl;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
