/*
 * Stores settings and session data in one private SharedPreferences file. Every getter reads a key
 * with a fixed default. Every setter writes a single key through apply(), which updates memory at
 * once and writes to disk in the background. Objects are stored as Gson JSON, enums by constant
 * name, and per-item values under keys like "selectedSeason.<id>". signOut removes only the
 * session keys, so playback and display settings survive it.
 */
package tv.vhx;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.valrebex.player.core.Subtitle;
import com.valrebex.player.core.TextTrack;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tv.vhx.api.models.Customer;
import tv.vhx.api.models.video.Video;
import tv.vhx.billing.ReceiptData;
import tv.vhx.ui.access.SubscriptionStatus;
import tv.vhx.util.Branded;

/**
 * The app's settings and the signed-in customer, kept in its shared preferences.
 */
public class VHXPreferences {
    /**
     * This is the name of the preferences file. Changing it makes every stored value unreachable.
     */
    private static final String NAME = "vhx";
    private static final String DEFAULT_BASE_URL = "https://api.vhx.tv";
    /**
     * This is thirty days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. The 30L makes
     * the product a long, because that value exceeds Integer.MAX_VALUE (2,147,483,647) and an int
     * product would overflow.
     */
    private static final long NOTIFICATION_CELL_HIDDEN_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final Gson GSON = new Gson();

    private final SharedPreferences preferences;

    public VHXPreferences(Context context) {
        preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public String getBaseUrl() {
        return preferences.getString("baseUrl", DEFAULT_BASE_URL);
    }

    public void setBaseUrl(String baseUrl) {
        preferences.edit().putString("baseUrl", baseUrl).apply();
    }

    public String getV2BaseUrl() {
        // This returns the same value as getBaseUrl.
        return getBaseUrl();
    }

    public String getDatabaseName() {
        return preferences.getString("databaseName", null);
    }

    public void setDatabaseName(String databaseName) {
        preferences.edit().putString("databaseName", databaseName).apply();
    }

    public String getAccessToken() {
        return preferences.getString("accessToken", null);
    }

    public void setAccessToken(String accessToken) {
        preferences.edit().putString("accessToken", accessToken).apply();
    }

    public String getRefreshToken() {
        return preferences.getString("refreshToken", null);
    }

    public void setRefreshToken(String refreshToken) {
        preferences.edit().putString("refreshToken", refreshToken).apply();
    }

    public SubscriptionStatus getSubscriptionStatus() {
        // The default is NONE. valueOf throws IllegalArgumentException if the stored name matches
        // no constant.
        return SubscriptionStatus.valueOf(preferences.getString("subscriptionStatus", SubscriptionStatus.NONE.name()));
    }

    public void setSubscriptionStatus(SubscriptionStatus subscriptionStatus) {
        preferences.edit().putString("subscriptionStatus", subscriptionStatus.name()).apply();
    }

    /**
     * The customer's choice of the light theme; the branding's default theme until then.
     */
    public boolean getUseLightTheme() {
        // As long as no choice is stored, the branding default is read on every call. It is not
        // saved.
        return preferences.getBoolean("useLightTheme", Branded.INSTANCE.isLightThemeDefault());
    }

    public void setUseLightTheme(boolean useLightTheme) {
        preferences.edit().putBoolean("useLightTheme", useLightTheme).apply();
    }

    public String getUserEmail() {
        return preferences.getString("userEmail", null);
    }

    public void setUserEmail(String userEmail) {
        preferences.edit().putString("userEmail", userEmail).apply();
    }

    /**
     * The e-mail of the customer who signed out last.
     */
    public String getPreviousEmail() {
        // Only signOut writes this key, and it has no setter.
        return preferences.getString("previousEmail", null);
    }

    public String getUserName() {
        return preferences.getString("userName", null);
    }

    public void setUserName(String userName) {
        preferences.edit().putString("userName", userName).apply();
    }

    /**
     * Forgets the signed-in customer, keeping the e-mail as the previous one.
     */
    public void signOut() {
        // All changes go in one editor, so the previous e-mail is read before the removals apply.
        // If no e-mail is stored, putString with null removes previousEmail. Base URL, theme,
        // playback settings, video views, seasons and text tracks are kept.
        preferences.edit()
                .putString("previousEmail", getUserEmail())
                .remove("accessToken")
                .remove("refreshToken")
                .remove("userId")
                .remove("userEmail")
                .remove("userName")
                .remove("customer")
                .remove("purchasesWithAccess")
                .apply();
    }

    public boolean getSsoEnabled() {
        return preferences.getBoolean("ssoEnabled", false);
    }

    public void setSsoEnabled(boolean ssoEnabled) {
        preferences.edit().putBoolean("ssoEnabled", ssoEnabled).apply();
    }

    public boolean getMarketingOptInDefault() {
        return preferences.getBoolean("marketingOptInDefault", false);
    }

    public void setMarketingOptInDefault(boolean marketingOptInDefault) {
        preferences.edit().putBoolean("marketingOptInDefault", marketingOptInDefault).apply();
    }

    public String getSubscriptionEmail() {
        return preferences.getString("subscriptionEmail", null);
    }

    public void setSubscriptionEmail(String subscriptionEmail) {
        preferences.edit().putString("subscriptionEmail", subscriptionEmail).apply();
    }

    public boolean isBrowsingEnabled() {
        return preferences.getBoolean("browsingEnabled", false);
    }

    public void setBrowsingEnabled(boolean browsingEnabled) {
        preferences.edit().putBoolean("browsingEnabled", browsingEnabled).apply();
    }

    public void setSubscriptionPlatform(String subscriptionPlatform) {
        preferences.edit().putString("subscriptionPlatform", subscriptionPlatform).apply();
    }

    public String getFailSubscription() {
        return preferences.getString("failSubscription", null);
    }

    public void setFailSubscription(String failSubscription) {
        preferences.edit().putString("failSubscription", failSubscription).apply();
    }

    public boolean getAutoplay() {
        return preferences.getBoolean("autoplay", true);
    }

    public void setAutoplay(boolean autoplay) {
        preferences.edit().putBoolean("autoplay", autoplay).apply();
    }

    public boolean getContinuousPlayback() {
        return preferences.getBoolean("continuousPlayback", true);
    }

    public void setContinuousPlayback(boolean continuousPlayback) {
        preferences.edit().putBoolean("continuousPlayback", continuousPlayback).apply();
    }

    public boolean getLoopVideos() {
        return preferences.getBoolean("loopVideos", false);
    }

    public void setLoopVideos(boolean loopVideos) {
        preferences.edit().putBoolean("loopVideos", loopVideos).apply();
    }

    public boolean getBackgroundAudio() {
        return preferences.getBoolean("backgroundAudio", false);
    }

    public void setBackgroundAudio(boolean backgroundAudio) {
        preferences.edit().putBoolean("backgroundAudio", backgroundAudio).apply();
    }

    public boolean getAdsEnabled() {
        return preferences.getBoolean("adsEnabled", true);
    }

    public void setAdsEnabled(boolean adsEnabled) {
        preferences.edit().putBoolean("adsEnabled", adsEnabled).apply();
    }

    public boolean isPipModeAllowed() {
        return preferences.getBoolean("pipModeAllowed", true);
    }

    public void setPipModeAllowed(boolean pipModeAllowed) {
        preferences.edit().putBoolean("pipModeAllowed", pipModeAllowed).apply();
    }

    public boolean getDetectedPipError() {
        return preferences.getBoolean("detectedPipError", false);
    }

    public void setDetectedPipError(boolean detectedPipError) {
        preferences.edit().putBoolean("detectedPipError", detectedPipError).apply();
    }

    public Video.StreamQuality getStreamQuality() {
        // The default is AUTO. An unknown stored name makes valueOf throw, as it does for the
        // other enum getters.
        return Video.StreamQuality.valueOf(preferences.getString("streamQuality", Video.StreamQuality.AUTO.name()));
    }

    public void setStreamQuality(Video.StreamQuality streamQuality) {
        preferences.edit().putString("streamQuality", streamQuality.name()).apply();
    }

    public Video.DownloadQuality getDownloadQuality() {
        // The default download quality is MEDIUM.
        return Video.DownloadQuality.valueOf(preferences.getString("downloadQuality", Video.DownloadQuality.MEDIUM.name()));
    }

    public void setDownloadQuality(Video.DownloadQuality downloadQuality) {
        preferences.edit().putString("downloadQuality", downloadQuality.name()).apply();
    }

    public boolean isToSyncOverWifiOnly() {
        return preferences.getBoolean("syncOverWifiOnly", true);
    }

    public void setToSyncOverWifiOnly(boolean toSyncOverWifiOnly) {
        preferences.edit().putBoolean("syncOverWifiOnly", toSyncOverWifiOnly).apply();
    }

    public boolean getHideContinueWatching() {
        return preferences.getBoolean("hideContinueWatching", false);
    }

    public void setHideContinueWatching(boolean hideContinueWatching) {
        preferences.edit().putBoolean("hideContinueWatching", hideContinueWatching).apply();
    }

    public boolean getReceiveNotifications() {
        return preferences.getBoolean("receiveNotifications", false);
    }

    public void setReceiveNotifications(boolean receiveNotifications) {
        preferences.edit().putBoolean("receiveNotifications", receiveNotifications).apply();
    }

    /**
     * The enable-notifications cell shows until it is closed, and again a month after.
     */
    public boolean shouldShowNotificationCell() {
        // When the cell was never closed, the stored time defaults to 0, so the difference is huge
        // and the cell shows. If it was closed at time t, it shows again once the current time
        // passes t + 2,592,000,000 ms. If the clock moves back before t, the difference is
        // negative and the cell stays hidden.
        return System.currentTimeMillis() - preferences.getLong("closedNotificationTime", 0) > NOTIFICATION_CELL_HIDDEN_MILLIS;
    }

    public void setClosedNotificationTime() {
        preferences.edit().putLong("closedNotificationTime", System.currentTimeMillis()).apply();
    }

    public Customer getCustomer() {
        // Gson returns null for a null string, so this returns null when no customer is stored,
        // for example after signOut.
        return GSON.fromJson(preferences.getString("customer", null), Customer.class);
    }

    public void setCustomer(Customer customer) {
        preferences.edit().putString("customer", GSON.toJson(customer)).apply();
    }

    /**
     * Whether the customer may watch the purchase, as the API last said.
     */
    public boolean getPurchaseAccess(long purchaseId) {
        // Purchase ids are stored as decimal strings, because a SharedPreferences set holds only
        // strings.
        return getPurchasesWithAccess().contains(String.valueOf(purchaseId));
    }

    public void setPurchaseAccess(long purchaseId, boolean hasAccess) {
        // The set returned by getStringSet must not be modified, so changes go into a copy that is
        // then stored whole. Adding an id that is already present, or removing one that is absent,
        // leaves the set unchanged.
        Set<String> purchases = new HashSet<>(getPurchasesWithAccess());
        if (hasAccess) {
            purchases.add(String.valueOf(purchaseId));
        } else {
            purchases.remove(String.valueOf(purchaseId));
        }
        preferences.edit().putStringSet("purchasesWithAccess", purchases).apply();
    }

    public boolean hasPurchases() {
        return purchasesCount() > 0;
    }

    public int purchasesCount() {
        // This counts only purchases currently marked with access. Revoked ones were removed from
        // the set.
        return getPurchasesWithAccess().size();
    }

    private Set<String> getPurchasesWithAccess() {
        return preferences.getStringSet("purchasesWithAccess", Collections.<String>emptySet());
    }

    public int getSelectedSeason(long collectionId) {
        // Each collection has its own key. A collection with no stored choice gets season 0.
        return preferences.getInt("selectedSeason." + collectionId, 0);
    }

    public void setSelectedSeason(long collectionId, int season) {
        preferences.edit().putInt("selectedSeason." + collectionId, season).apply();
    }

    /**
     * Counts a video watched to its end, once per call.
     */
    public synchronized void increaseVideoViews(long videoId) {
        // Each video has its own counter. Two views of video 5 leave "videoViews.5" = 2. The
        // method is synchronized so that two calls on this object cannot both read the old count
        // and lose an increment.
        String key = "videoViews." + videoId;
        preferences.edit().putInt(key, preferences.getInt(key, 0) + 1).apply();
    }

    /**
     * The videos watched to their end, all counted.
     */
    public int getVideoViews() {
        int views = 0;
        // This scans every stored entry and sums those whose key starts with "videoViews." and
        // whose value is an Integer. For example, "videoViews.5" = 2 and "videoViews.9" = 1 give
        // 3.
        for (java.util.Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getKey().startsWith("videoViews.") && entry.getValue() instanceof Integer) {
                views += (Integer) entry.getValue();
            }
        }
        return views;
    }

    /**
     * The text track chosen for the video, while the video still has it: one of its subtitles (by
     * the URL of its file, the id the player gives it) or its closed captions.
     */
    public String getTextTrackId(long videoId, List<Subtitle> subtitles, TextTrack closedCaption) {
        String id = preferences.getString("textTrackId." + videoId, null);
        // A null stored id is returned as is. A stored id equal to the closed-caption track's id
        // is returned without checking the subtitles.
        if (id == null || (closedCaption != null && id.equals(closedCaption.getId()))) {
            return id;
        }
        // A subtitle's id is its VTT URL, or its SRT URL when it has no VTT URL. If no subtitle
        // matches, null is returned, so a track the video no longer has is not chosen again. The
        // subtitles list is read only when the id is non-null and not the closed captions.
        for (Subtitle subtitle : subtitles) {
            if (id.equals(subtitle.getVttUrl() != null ? subtitle.getVttUrl() : subtitle.getSrtUrl())) {
                return id;
            }
        }
        return null;
    }

    public void setTextTrackId(long videoId, String textTrackId) {
        // Passing null removes the stored choice for the video.
        preferences.edit().putString("textTrackId." + videoId, textTrackId).apply();
    }

    public boolean isLoggedIn() {
        // The customer counts as logged in whenever an access token is stored, whether or not the
        // server still accepts it.
        return getAccessToken() != null;
    }

    public String getUserId() {
        return preferences.getString("userId", null);
    }

    public void setUserId(String userId) {
        preferences.edit().putString("userId", userId).apply();
    }

    /**
     * The store receipt of the last purchase, until the VHX API has it.
     */
    @Nullable
    public ReceiptData getUnsentReceiptData() {
        return GSON.fromJson(preferences.getString("unsentReceiptData", null), ReceiptData.class);
    }

    /**
     * The VHX product the unsent receipt was bought for.
     */
    @Nullable
    public Long getUnsentProductId() {
        // getLong needs a default value, so contains() is what tells a missing id apart from a
        // stored 0.
        return preferences.contains("unsentProductId") ? preferences.getLong("unsentProductId", 0) : null;
    }

    public void setUnsentReceiptData(@Nullable ReceiptData receiptData, @Nullable Long productId) {
        // Both keys change through one editor, so a single apply() writes the receipt and the
        // product id together. A null argument removes its key.
        SharedPreferences.Editor editor = preferences.edit();
        if (receiptData == null) {
            editor.remove("unsentReceiptData");
        } else {
            editor.putString("unsentReceiptData", GSON.toJson(receiptData));
        }
        if (productId == null) {
            editor.remove("unsentProductId");
        } else {
            editor.putLong("unsentProductId", productId);
        }
        editor.apply();
    }
}
