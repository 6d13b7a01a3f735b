/*
 * Supplies Widevine keys by wrapping ExoPlayer's HttpMediaDrmCallback. Provisioning requests pass
 * straight through to it. Each key request first sets a dt-custom-data header on that same wrapped
 * callback, holding a Base64 JSON object with the user "purchase", the VHX session id for the
 * video, the merchant and the asset. The request then goes to the license URL.
 */
package com.valrebex.player.drm;

import android.util.Base64;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.valrebex.player.vhx.VHXClient;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Widevine licenses from Castlabs DRMtoday: the license request carries the merchant, the asset and
 * the video's session token as DRMtoday custom data.
 */
public class CastlabsWidevineDrmCallback implements MediaDrmCallback {
    private static final String CUSTOM_DATA_HEADER = "dt-custom-data";

    private final HttpMediaDrmCallback httpCallback;
    private final String merchant;
    private final String assetId;
    private final long vhxId;

    public CastlabsWidevineDrmCallback(String licenseUrl, String merchant, String assetId, long vhxId) {
        // The constructor rejects a null URL or merchant. The asset id may be null; it then goes
        // into the custom data as an empty string.
        if (licenseUrl == null || merchant == null) {
            throw new IllegalArgumentException("A Widevine license needs its URL and merchant");
        }
        this.httpCallback = new HttpMediaDrmCallback(licenseUrl, new DefaultHttpDataSource.Factory());
        this.merchant = merchant;
        this.assetId = assetId;
        this.vhxId = vhxId;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        return httpCallback.executeProvisionRequest(uuid, request);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        // The session id is looked up again on every key request, so a renewed license carries the
        // current one. If VHXClient has no instance or no session for this video, the field is an
        // empty string.
        String sessionId = VHXClient.getInstance() != null ? VHXClient.getInstance().getSessionId(vhxId) : null;
        String customData = "{\"userId\":\"purchase\",\"sessionId\":\"" + (sessionId != null ? sessionId : "")
                + "\",\"merchant\":\"" + merchant + "\",\"assetId\":\"" + (assetId != null ? assetId : "") + "\"}";
        // NO_WRAP keeps the encoded value on one line, because a header value may not contain line
        // breaks. Setting the property again replaces the value from the previous key request.
        httpCallback.setKeyRequestProperty(CUSTOM_DATA_HEADER,
                Base64.encodeToString(customData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        return httpCallback.executeKeyRequest(uuid, request);
    }
}
