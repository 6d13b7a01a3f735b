/*
 * Holds a set of named link objects from a response, each wrapping one href, and returns each URL
 * through a getter that yields null when that link is absent.
 */
package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;

class Links {
    private class Href {
        @SerializedName("href")
        private String href;
    }

    @SerializedName("site")
    private Href site;

    @SerializedName("self")
    private Href self;

    @SerializedName("files")
    private Href files;

    @SerializedName("video_page")
    private Href videoPage;

    @SerializedName("tag")
    private Href tag;

    @SerializedName("source")
    private Href source;

    public Links() {}

    /**
     * Fills only the self link, so every other getter of an object built this way returns null.
     */
    public Links(String selfHref) {
        self = new Href();
        self.href = selfHref;
    }

    public String getSite() {
        return (site != null) ? site.href : null;
    }

    public String getSelf() {
        return (self != null) ? self.href : null;
    }

    public String getFiles() {
        return (files != null) ? files.href : null;
    }

    public String getVideoPage() {
        return (videoPage != null) ? videoPage.href : null;
    }

    public String getTag() {
        return (tag != null) ? tag.href : null;
    }

    public String getSource() {
        return (source != null) ? source.href : null;
    }
}
