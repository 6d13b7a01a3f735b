/*
 * OkHttp interceptor that adds headers from the current VHXClient instance to each request, then
 * retries once after a 401. A User-Agent is always set. An API key takes precedence over an access
 * token: a key gives Basic auth plus Accept, customer and client IP headers, while a token gives
 * Bearer auth and an optional X-OTT-Agent header. With neither, only the user agent is added. The
 * singleton is read on every call, so an init method must have run before any request.
 */
package com.valrebex.player.vhx;

import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

class VHXRequestInterceptor implements Interceptor {

    private static final String VHX_CUSTOMER_HEADER = "VHX-Customer";
    private static final String VHX_CLIENT_IP = "VHX-Client-IP";
    private static final String USER_AGENT_HEADER = "User-Agent";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String VHX_USER_ID_HEADER = "X-User-Id";

    private static final String AUTH_TYPE_BASIC = "Basic";
    private static final String AUTH_TYPE_BEARER = "Bearer";
    private static final String X_OTT_AGENT = "X-OTT-Agent";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String ACCEPT_TYPE = "application/json";

    private static final int UNAUTHORIZED_STATUS_CODE = 401;

    /**
     * Null for API-key clients, which turns off the 401 retry.
     */
    private VHXClient.TokenRefresher tokenRefresher;

    VHXRequestInterceptor(VHXClient.TokenRefresher tokenRefresher) {
        this.tokenRefresher = tokenRefresher;
    }

    @Override
    public Response intercept(@NonNull Interceptor.Chain chain) throws IOException {

        Request request = chain.request();

        // A user agent set on the client wins; otherwise the platform's http.agent property is
        // used.
        String userAgent = VHXClient.getInstance().getUserAgent();
        if (userAgent == null) {
            userAgent = System.getProperty("http.agent");
        }

        request = request.newBuilder().header(USER_AGENT_HEADER, userAgent).build();

        // Read fresh on every request, so later setter calls apply to the next call.
        String vhxApiKey = VHXClient.getInstance().getApiKey();
        String userAccessToken = VHXClient.getInstance().getAccessToken();

        Log.d("RequestInterceptor", String.format("Sending request on url: %s",
                request.url()));

        if (vhxApiKey != null) {
            String key = vhxApiKey + ":";
            // Basic credentials are the key with an empty password, Base64-encoded without line
            // wraps, e.g. "abc" becomes "abc:" and then "YWJjOg==".
            String encodedKey = Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);

            Request.Builder builder = request.newBuilder();
            builder.header(AUTHORIZATION_HEADER, AUTH_TYPE_BASIC + " " + encodedKey);
            builder.header(ACCEPT_HEADER, ACCEPT_TYPE);

            String vhxCustomer = VHXClient.getInstance().getVhxCustomerUrl();
            if (vhxCustomer != null) {
                builder.header(VHX_CUSTOMER_HEADER, vhxCustomer);
            }

            String vhxClientIp = VHXClient.getInstance().getVhxClientIp();
            if (vhxClientIp != null) {
                builder.header(VHX_CLIENT_IP, vhxClientIp);
            }

            request = builder.build();
        } else if (userAccessToken != null) {
            Request.Builder builder = request.newBuilder();
            builder.header(AUTHORIZATION_HEADER, AUTH_TYPE_BEARER + " " + userAccessToken);

            String xOttAgent = VHXClient.getInstance().getXOttAgent();
            if (xOttAgent != null) {
                builder.header(X_OTT_AGENT, xOttAgent);
            }

            request = builder.build();
        }

        Response response = chain.proceed(request);

        // If access token has expired, reacquire new one and retry the request with it
        if (response.code() == UNAUTHORIZED_STATUS_CODE && tokenRefresher != null) {
            // On a 401 the refresher supplies a new token, and the request is resent once with a
            // Bearer Authorization header. If refreshing or resending throws, the exception is
            // printed and the first response is returned.
            try {
                // Get new token
                String userToken = tokenRefresher.refreshToken();

                // Build a new request and add the new access token to it
                Request.Builder builder = request.newBuilder();
                builder.header(AUTHORIZATION_HEADER, AUTH_TYPE_BEARER + " " + userToken);
                Request newRequest = builder.build();

                // Resend the request with the new access token and get the response
                response.close();
                // The 401 response is closed just before this, so its connection is released
                // before the chain proceeds again.
                response = chain.proceed(newRequest);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return response;
    }
}
