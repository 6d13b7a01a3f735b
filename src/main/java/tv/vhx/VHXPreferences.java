package tv.vhx;

import android.content.Context;
import android.content.SharedPreferences;

import tv.vhx.ui.access.SubscriptionStatus;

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

    public boolean isLoggedIn() {
        return getAccessToken() != null;
    }

    public String getUserId() {
        return preferences.getString("userId", null);
    }

    public void setUserId(String userId) {
        preferences.edit().putString("userId", userId).apply();
    }

    public String getUserEmail() {
        return preferences.getString("userEmail", null);
    }

    public void setUserEmail(String userEmail) {
        preferences.edit().putString("userEmail", userEmail).apply();
    }

    public String getUserName() {
        return preferences.getString("userName", null);
    }

    public void setUserName(String userName) {
        preferences.edit().putString("userName", userName).apply();
    }
}
