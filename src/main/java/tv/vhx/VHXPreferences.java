package tv.vhx;

import android.content.Context;
import android.content.SharedPreferences;

import tv.vhx.ui.access.SubscriptionStatus;
import tv.vhx.util.Branded;

/**
 * The app's settings and the signed-in customer, kept in its shared preferences.
 */
public class VHXPreferences {
    private static final String NAME = "vhx";
    private static final String DEFAULT_BASE_URL = "https://api.vhx.tv";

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
        return SubscriptionStatus.valueOf(preferences.getString("subscriptionStatus", SubscriptionStatus.NONE.name()));
    }

    public void setSubscriptionStatus(SubscriptionStatus subscriptionStatus) {
        preferences.edit().putString("subscriptionStatus", subscriptionStatus.name()).apply();
    }

    /**
     * The customer's choice of the light theme; the branding's default theme until then.
     */
    public boolean getUseLightTheme() {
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
        preferences.edit()
                .putString("previousEmail", getUserEmail())
                .remove("accessToken")
                .remove("refreshToken")
                .remove("userId")
                .remove("userEmail")
                .remove("userName")
                .apply();
    }

    public boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    public String getUserId() {
        return preferences.getString("userId", null);
    }

    public void setUserId(String userId) {
        preferences.edit().putString("userId", userId).apply();
    }
}
