/*
 * Adapts a subtitle entry from the response to the shared Subtitle type. Its getters copy the
 * parsed label, links and language into the superclass on first use, and toSubtitle builds a
 * separate plain Subtitle from the same data.
 */
package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;
import com.valrebex.player.core.Subtitle;

public class VHXSubtitle extends Subtitle {
    @SerializedName("label")
    private String label;

    @SerializedName("language")
    private String language;

    @SerializedName("srclang")
    private String languageCode;

    @SerializedName("kind")
    private String kind;

    private class Href {
        @SerializedName("href")
        private String href;
    }

    private class SubtitlesLinks {
        @SerializedName("srt")
        private Href srt;

        @SerializedName("vtt")
        private Href vtt;
    }

    @SerializedName("_links")
    private SubtitlesLinks links;

    public String getName() {
        return label;
    }

    @Override
    public void setName(String name) {
        label = name;
    }

    public String getSrtUrl() {
        // Computed only while the superclass URL is null, so a URL set earlier wins. Spaces are
        // encoded, turning "my subs.srt" into "my%20subs.srt". Without an srt link, null is stored
        // and the check runs again on the next call.
        if (super.getSrtUrl() == null) {
            super.setSrtUrl((links != null && links.srt != null && links.srt.href != null) ? links.srt.href.replaceAll(" ", "%20") : null);
        }

        return super.getSrtUrl();
    }

    public String getVttUrl() {
        if (super.getVttUrl() == null) {
            // Same rule as the srt URL, applied to the vtt link.
            super.setVttUrl((links != null && links.vtt != null && links.vtt.href != null) ? links.vtt.href.replaceAll(" ", "%20") : null);
        }

        return super.getVttUrl();
    }

    public String getLanguageCode() {
        if (super.getLanguageCode() == null) {
            // Falls back to the older "language" attribute when "srclang" is missing.
            super.setLanguageCode((languageCode == null) ? language : languageCode);
        }

        return super.getLanguageCode();
    }

    public Subtitle toSubtitle() {
        Subtitle subtitle = new Subtitle(label, getSrtUrl(), getVttUrl());
        // Falls back to the older "language" attribute when "srclang" is missing.
        subtitle.setLanguageCode((languageCode == null) ? language : languageCode);

        return subtitle;
    }
}
