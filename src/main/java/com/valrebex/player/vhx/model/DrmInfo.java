/*
 * Maps the DRM part of a video response, read through nested Widevine link objects, and turns it
 * into a Widevine license callback for ExoPlayer. VHXVideoInfo.getDrmInfo sets the video id before
 * handing this object out, so the callback built here carries that id.
 */
package com.valrebex.player.vhx.model;

import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.gson.annotations.SerializedName;
import com.valrebex.player.drm.CastlabsWidevineDrmCallback;

public class DrmInfo {
    private class Href {
        @SerializedName("href")
        private String href;
    }

    private class Links {
        @SerializedName("license")
        private Href license;
    }

    private class Widevine {
        @SerializedName("_links")
        private Links links;
    }

    @SerializedName("merchant")
    private String merchant;

    @SerializedName("asset_id")
    private String assetId;

    @SerializedName("widevine")
    private Widevine widevine;

    private long vhxId;

    public String getMerchant() {
        return merchant;
    }

    public String getAssetId() {
        return assetId;
    }

    public MediaDrmCallback getMediaDrmCallback() {
        MediaDrmCallback callback;
        try {
            // If the callback constructor rejects its arguments with IllegalArgumentException, the
            // trace is printed and null is returned, so the caller gets no DRM callback.
            callback = new CastlabsWidevineDrmCallback(getLicense(), getMerchant(), getAssetId(), vhxId);
            return callback;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getLicense() {
        return (widevine != null && widevine.links != null && widevine.links.license != null) ? widevine.links.license.href : null;
    }

    public void setVhxId(long vhxId) {
        this.vhxId = vhxId;
    }
}
