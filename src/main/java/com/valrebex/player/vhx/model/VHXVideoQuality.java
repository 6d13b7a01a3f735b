/*
 * Describes one playable file of a video as parsed from the response and plugs it into the shared
 * VideoQuality type. The label falls back to the quality name, and the content type is derived
 * from the method and format strings. fetchUrl asks VHXClient for a fresh URL and stores it
 * together with the ads flag from that response.
 */
package com.valrebex.player.vhx.model;

import com.google.gson.annotations.SerializedName;
import com.valrebex.player.core.FetchVideoQualityFailedException;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.VideoQuality;
import com.valrebex.player.vhx.ForbiddenException;
import com.valrebex.player.vhx.VHXClient;
import com.valrebex.player.vhx.VideoQualityRefreshResponse;

import java.sql.Date;
import java.util.Objects;

public class VHXVideoQuality extends VideoQuality {
    @SerializedName("id")
    private long vhxId;

    @SerializedName("quality")
    private String qualityName;

    @SerializedName("codec")
    private String codec;

    @SerializedName("format")
    private String format;

    @SerializedName("method")
    private String method;

    @SerializedName("mime_type")
    private String mimeType;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("_links")
    private Links links;

    @SerializedName("size")
    private Size size;

    @SerializedName("max_hdcp")
    private String maxHdcp;

    @SerializedName("drm_authorization_token")
    private String drmAuthorizationToken;

    /**
     * Stays true until a successful fetchUrl replaces it with the value from the refresh response.
     */
    private boolean adsEnabled = true;

    private class Size {
        @SerializedName("bytes")
        long bytes;
    }

    public long getVhxId() {
        return vhxId;
    }

    public void setVhxId(long vhxId) {
        this.vhxId = vhxId;
    }

    public String getSelfUrl() {
        return (links != null) ? links.getSelf() : null;
    }

    public void setSelfUrl(String selfUrl) {
        // Replaces the whole links object, so after this call getSourceUrl returns null and only
        // the self URL remains.
        links = new Links(selfUrl);
    }

    public String getSourceUrl() {
        return (links != null) ? links.getSource() : null;
    }

    public String getQualityName() {
        return qualityName;
    }

    public void setQualityName(String qualityName) {
        this.qualityName = qualityName;
    }

    @Override public String getLabel() {
        // Fills the superclass label from the quality name only when none is set, so an explicitly
        // set label is kept.
        if (super.getLabel() == null) {
            super.setLabel(getQualityName());
        }

        return super.getLabel();
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override public PlaybackInfo.ContentType getContentType() {
        // The method is checked before the format. A method containing "hls" gives HLS even if the
        // format contains "ss", and a null method gives OTHER whatever the format.
        if (getMethod() == null) {
            return PlaybackInfo.ContentType.OTHER;
        }

        if (getMethod().contains("hls")) {
            return PlaybackInfo.ContentType.HLS;
        }

        if (getMethod().contains("dash")) {
            return PlaybackInfo.ContentType.DASH;
        }

        if (getFormat() != null && getFormat().contains("ss")) {
            return PlaybackInfo.ContentType.SS;
        }

        return PlaybackInfo.ContentType.OTHER;
    }

    /**
     * Two qualities with the same name, codec and method but different formats are also equal.
     */
    public boolean equals(Object obj) {
        boolean res = false;

        if (obj instanceof VHXVideoQuality) {
            VHXVideoQuality compare = (VHXVideoQuality) obj;
            // Qualities match on quality name, codec and method; the id is not compared.
            res = (Objects.equals(qualityName, compare.getQualityName())
                    && Objects.equals(codec, compare.getCodec())
                    && Objects.equals(method, compare.getMethod()));
        }

        return res;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public void fetchUrl() throws FetchVideoQualityFailedException {
        try {
            VideoQualityRefreshResponse refreshResponse = VHXClient.getInstance().refreshUrl(this);

            // The URL is set before the ads flag; if refreshUrl throws, neither changes.
            setUrl(refreshResponse.getUrl());
            adsEnabled = refreshResponse.isAdsEnabled();
        } catch (Exception e) {
            // Any failure whose message contains "403" becomes a ForbiddenException. Every other
            // failure, including one with a null message, is rethrown as
            // FetchVideoQualityFailedException with the original message.
            if (e.getMessage() != null && e.getMessage().contains("403")) {
                throw new ForbiddenException(e.getMessage());
            }

            throw new FetchVideoQualityFailedException(e.getMessage());
        }
    }

    public long getSize() {
        // Files without size data report 0 bytes.
        return (size != null) ? size.bytes : 0;
    }

    public String getMaxHdcp() {
        return maxHdcp;
    }

    public String getDrmAuthorizationToken() {
        return drmAuthorizationToken;
    }

    @Override public String toString() {
        return String.format("[format: %s; codec: %s]", format, codec);
    }
}
