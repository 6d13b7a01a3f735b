/*
 * Value holder pairing a refreshed source URL with the ads-enabled flag that refreshUrl read from
 * the response headers.
 */
package com.valrebex.player.vhx;

public class VideoQualityRefreshResponse {
    private String url;
    private boolean adsEnabled;

    public VideoQualityRefreshResponse(String url, boolean adsEnabled) {
        this.url = url;
        this.adsEnabled = adsEnabled;
    }

    public String getUrl() {
        return url;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }
}
