/*
 * Singleton client: one of the init methods must run first, and getInstance returns null until
 * then. The shared instance holds the credentials, customer id, client IP, agents and user id that
 * VHXRequestInterceptor reads on every request. Video info and live status are fetched
 * asynchronously. Their results reach a FetchListener through a supplied Handler or a shared
 * cached thread pool, never directly on the network callback thread. refreshUrl instead blocks on
 * a file-list request, picks the file that matches the given quality, and records any DRM token as
 * that video's session id for getSessionId.
 */
package com.valrebex.player.vhx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valrebex.player.vhx.model.LiveStatusResponse;
import com.valrebex.player.vhx.model.VHXVideoInfo;
import com.valrebex.player.vhx.model.VHXVideoInfo.LiveStatus;
import com.valrebex.player.vhx.model.VHXVideoQuality;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function1;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VHXClient {

    /**
     * Base URLs picked by the boolean init overloads: true selects this one, false the one below.
     */
    private static final String PRODUCTION_SERVER = "https://api.vhx.tv";
    private static final String QA_SERVER = "https://api.vhxqa1.com";

    /**
     * Read from video info responses; its value backs getVhxUserId when no explicit user id has
     * been set.
     */
    private static final String VHX_USER_ID_HEADER = "X-User-Id";
    /**
     * refreshUrl treats ads as enabled only when this header's value is exactly "1"; an absent
     * header or any other value gives false.
     */
    private static final String ADS_ENABLED_HEADER = "X-Ads-Enabled";
    private static final String ADS_ENABLED_TRUE = "1";

    private static final String CUSTOMERS = "/customers/";

    /**
     * Replaced rather than mutated when init is called with a different credential or base URL, so
     * values set on the old instance are not carried over.
     */
    static private VHXClient instance;
    /**
     * Delivers listener callbacks when no Handler is supplied; it is created once and shared by
     * every instance.
     */
    private static final ExecutorService backgroundThreadPool = Executors.newCachedThreadPool();

    private VHXApiService vhxApiService;
    private String baseUrl;
    private String apiKey;
    private String vhxCustomerId = null;
    private String vhxClientIp = null;
    private String xOttAgent = null;
    private String userAgent = null;
    private String accessToken;         // Either api key or access token should be set in this class
    private String vhxUserId = null;
    /**
     * Captured from the X-User-Id response header after a successful video info load, and used
     * only as the fallback in getVhxUserId.
     */
    private String vhxHeaderUserId = null;
    /**
     * Sent as the SD fallback flag on file requests. It also lets refreshUrl prefer a later
     * matching file whose max HDCP is "0".
     */
    private boolean forceSdQuality = false;
    /**
     * Keyed by video id. setSessionId can store null, which getSessionId returns just as it would
     * for an absent key.
     */
    private final HashMap<Long, String> sessionIdMap = new HashMap<>();

    /**
     * Used by the API key path, so these clients get no token refresher and no X-OTT-Agent value.
     */
    private VHXClient(String baseUrl) {
        this(baseUrl, null, null);
    }

    private VHXClient(String baseUrl, TokenRefresher tokenRefresher, String xOttAgent) {
        this.baseUrl = baseUrl;
        this.xOttAgent = xOttAgent;
        // Each instance builds its own Retrofit service, bound to this base URL and this
        // refresher.
        vhxApiService = VHXApiClient.getApiService(baseUrl, tokenRefresher);
    }

    /**
     * The Context overloads delegate to the forms below that take no context.
     */
    public static void initWithApiKey(Context unusedContext, String vhxApiKey, boolean isProduction) {
        initWithApiKey(vhxApiKey, isProduction);
    }

    public static void initWithApiKey(Context unusedContext, String vhxApiKey, String baseUrl) {
        initWithApiKey(vhxApiKey, baseUrl);
    }

    public static void initWithApiKey(String vhxApiKey, boolean isProduction) {
        initWithApiKey(vhxApiKey, isProduction ? PRODUCTION_SERVER : QA_SERVER);
    }

    public static void initWithApiKey(String vhxApiKey, String baseUrl) {
        // An existing instance is kept only when both its API key and its base URL match.
        // Otherwise a fresh one replaces it, dropping the customer id, client IP, user agent,
        // session ids and SD flag held by the old one.
        if (instance == null || !Objects.equals(instance.apiKey, vhxApiKey) || !instance.getBaseUrl().equals(baseUrl)) {
            instance = new VHXClient(baseUrl);
            instance.apiKey = vhxApiKey;
        }
    }

    public static void initWithAccessToken(String userAccessToken, boolean isProduction, TokenRefresher tokenRefresher) {
        initWithAccessToken(userAccessToken, isProduction ? PRODUCTION_SERVER : QA_SERVER, tokenRefresher);
    }

    public static void initWithAccessToken(String userAccessToken, String baseUrl, TokenRefresher tokenRefresher) {
        initWithAccessToken(userAccessToken, baseUrl, tokenRefresher, null);
    }

    public static void initWithAccessToken(String userAccessToken, String baseUrl, TokenRefresher tokenRefresher, String xOttAgentHeader) {
        // Same reuse rule, keyed on the access token and base URL. When both match, the passed
        // refresher and agent header are not applied, because they are not compared.
        if (instance == null || !Objects.equals(instance.getAccessToken(), userAccessToken) || !instance.getBaseUrl().equals(baseUrl)) {
            instance = new VHXClient(baseUrl, tokenRefresher, xOttAgentHeader);
            instance.accessToken = userAccessToken;
        }
    }

    /**
     * Returns null until an init method has run; the request interceptor calls this on each
     * request.
     */
    @Nullable
    public static VHXClient getInstance() {
        return instance;
    }

    /**
     * Passes no Handler, so results are delivered on the shared thread pool.
     */
    public Call<VHXVideoInfo> loadVHXVideoInfo(long vhxId, @Nullable FetchListener<VHXVideoInfo> fetchListener) {
        return loadVHXVideoInfo(vhxId, fetchListener, null);
    }

    /**
     * Enqueues the request and returns the Call so the caller can cancel it. With a null listener
     * the request is still sent, but its result goes nowhere.
     */
    public Call<VHXVideoInfo> loadVHXVideoInfo(long vhxId, @Nullable FetchListener<VHXVideoInfo> fetchListener, @Nullable Handler infoLoadingHandler) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        final Call<VHXVideoInfo> fetchVideoInfoCall = vhxApiService.fetchVideoInfo(vhxId);
        // Enqueue calls to be executed asynchronously on a back-ground thread
        fetchVideoInfoCall.enqueue(new VideoInfoCallback(fetchListener, infoLoadingHandler));

        // Return the call so it may be cancelled if necessary
        return fetchVideoInfoCall;
    }

    /**
     * On success the listener receives only the LiveStatus taken from the response, always on the
     * shared pool.
     */
    public Call<LiveStatusResponse> getLiveStatus(final long vhxId, final FetchListener<LiveStatus> fetchListener) {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        final Call<LiveStatusResponse> liveStatusResponseCall = vhxApiService.getVideoLiveStatus(vhxId);
        liveStatusResponseCall.enqueue(new LiveStatusResponseCallback(fetchListener));

        return liveStatusResponseCall;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @Nullable
    public String getApiKey() {
        return apiKey;
    }

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Nullable
    public String getVhxCustomerId() {
        return vhxCustomerId;
    }

    /**
     * Builds the VHX-Customer header value, e.g. the base URL plus "/customers/" plus "42". It
     * returns null when no customer id is set, so the header is then omitted.
     */
    @Nullable
    String getVhxCustomerUrl() {
        if (vhxCustomerId != null) {
            return getBaseUrl() + CUSTOMERS + vhxCustomerId;
        }
        return null;
    }

    @Nullable
    public String getVhxClientIp() {
        return vhxClientIp;
    }

    public void setVhxClientIp(@Nullable String vhxClientIp) {
        this.vhxClientIp = vhxClientIp;
    }

    @Nullable
    public String getXOttAgent() {
        return xOttAgent;
    }

    @Nullable
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * User agent to be added to network requests header
     *
     * @param userAgent user agent
     */
    public void setUserAgent(@Nullable String userAgent) {
        this.userAgent = userAgent;
    }

    public void setVhxCustomerId(@Nullable String vhxCustomerId) {
        this.vhxCustomerId = vhxCustomerId;
    }

    /**
     * An explicitly set id wins; otherwise it returns the id captured from the last video info
     * response, which may be null.
     */
    public String getVhxUserId() {
        return this.vhxUserId == null ? this.vhxHeaderUserId : this.vhxUserId;
    }

    public void setVhxUserId(String vhxUserId) {
        this.vhxUserId = vhxUserId;
    }

    @Nullable
    public String getSessionId(long vhxId) {
        return sessionIdMap.get(vhxId);
    }

    /**
     * Overwrites any earlier value for the video; refreshUrl also writes here when a DRM token
     * arrives.
     */
    public void setSessionId(long vhxId, @Nullable String sessionId) {
        sessionIdMap.put(vhxId, sessionId);
    }

    public boolean getForceSdQuality() {
        return this.forceSdQuality;
    }

    public void setForceSdQuality(boolean forceSD) {
        this.forceSdQuality = forceSD;
    }

    /**
     * Blocks the calling thread on the file-list request for the quality's video id. It returns
     * the chosen file's source URL together with the ads flag read from the response headers.
     */
    public VideoQualityRefreshResponse refreshUrl(VHXVideoQuality vhxVideoQuality) throws IOException, NullPointerException {

        Call<List<VHXVideoQuality>> call = vhxApiService.fetchVideoFiles(vhxVideoQuality.getVhxId(), forceSdQuality);

        Response<List<VHXVideoQuality>> response = call.execute();

        boolean adsEnabled = ADS_ENABLED_TRUE.equals(response.headers().get(ADS_ENABLED_HEADER));

        // For a non-2xx response, a 403 becomes an IOException with a fixed message, and any other
        // code an IOException carrying the error body text.
        if (!response.isSuccessful()) {
            if (response.code() == 403) {
                throw new IOException("403 - Forbidden");
            } else {
                throw new IOException(response.errorBody().string());
            }
        }

        final List<VHXVideoQuality> files = response.body();

        // A missing or empty body counts as failure, which also guarantees that files.get(0) below
        // has an element.
        if (files == null || files.isEmpty()) {
            throw new IOException("No video file was returned by the server");
        }

        VHXVideoQuality matchedQuality = null;

        // Loop over files and find the matching one in case the list of files
        // returned in the new request is different from the original list.
        for (VHXVideoQuality file : files) {

            // Check to see if the video qualities match
            if (vhxVideoQuality.equals(file)) {

                // If there's no qualities matched already then set this match.
                // If there's a match already, accept the new match only if sd quality is forced and it is no DRM match
                if (matchedQuality == null || (forceSdQuality && file.getMaxHdcp().equals("0"))) {
                    // Without forced SD, the first equal file is kept. With forced SD, a later
                    // equal file whose max HDCP is "0" replaces it: equal files with HDCP "1" then
                    // "0" yield the second.
                    matchedQuality = file;
                }
            }
        }

        // If a match was not found, return the first file in the list.
        if (matchedQuality == null) {
            // With no equal file the server's first file is used, so a changed list still yields a
            // URL.
            matchedQuality = files.get(0);
        }

        String drmAuthToken = matchedQuality.getDrmAuthorizationToken();
        // Blank or whitespace-only tokens are skipped, so an earlier session id for the video
        // stays in place.
        if (drmAuthToken != null && !drmAuthToken.trim().isEmpty()) {
            sessionIdMap.put(vhxVideoQuality.getVhxId(), drmAuthToken);
        }
        return new VideoQualityRefreshResponse(matchedQuality.getSourceUrl(), adsEnabled);
    }

    /**
     * Called synchronously by the interceptor after a 401. The returned string becomes the Bearer
     * token for that single retry.
     */
    public interface TokenRefresher {
        String refreshToken();
    }

    /**
     * Turns Retrofit's callback into listener calls on the shared pool. Error responses and null
     * bodies both go through onFailure.
     */
    private class LiveStatusResponseCallback implements Callback<LiveStatusResponse> {

        private final FetchListener<LiveStatus> fetchListener;

        LiveStatusResponseCallback(FetchListener<LiveStatus> fetchListener) {
            this.fetchListener = fetchListener;
        }

        @Override
        public void onResponse(@NonNull final Call<LiveStatusResponse> call, @NonNull Response<LiveStatusResponse> response) {

            final LiveStatusResponse liveStatusResponse = response.body();
            // Checked before the body. An error body means a non-success response, reported as a
            // FetchFailedException with the HTTP code.
            if (response.errorBody() != null) {
                Throwable throwable = new FetchFailedException(response.code(), "Server response: " + response.message());
                onFailure(call, throwable);
                return;
            }

            if (liveStatusResponse == null) {
                onFailure(call, new NullPointerException("LiveStatusResponse is null"));
                return;
            }

            if (fetchListener != null) {
                backgroundThreadPool.execute(() -> fetchListener.onSuccess(liveStatusResponse.getLiveStatus()));
            }
        }

        @Override
        public void onFailure(@NonNull Call<LiveStatusResponse> call, final Throwable throwable) {
            if (fetchListener != null) {
                backgroundThreadPool.execute(() -> fetchListener.onFailure(throwable));
            }
        }
    }

    /**
     * Delivers video info results on the Handler given at load time, or on the shared pool when
     * there is none.
     */
    private class VideoInfoCallback implements Callback<VHXVideoInfo> {
        private final FetchListener<VHXVideoInfo> fetchListener;
        @Nullable
        private Handler infoLoadingHandler;    // Handler provided during load to post the results on

        VideoInfoCallback(FetchListener<VHXVideoInfo> fetchListener, @Nullable Handler infoLoadingHandler) {
            this.fetchListener = fetchListener;
            this.infoLoadingHandler = infoLoadingHandler;
        }

        /**
         * Picks where results are delivered. Handler.post's result is passed back (false if its
         * looper is quitting), while the pool path always reports true.
         */
        private final Function1<Runnable, Boolean> postRunnableFunc = runnable -> {
                if (infoLoadingHandler != null) {
                    return infoLoadingHandler.post(runnable);
                } else {
                    backgroundThreadPool.execute(runnable);
                    return true;
                }
        };

        @Override
        public void onResponse(@NonNull final Call<VHXVideoInfo> call, @NonNull Response<VHXVideoInfo> response) {
            final VHXVideoInfo vhxVideoInfo = response.body();
            if (response.errorBody() != null) {
                Throwable throwable = new FetchFailedException(response.code(), "Server response: " + response.message());
                onFailure(call, throwable);
                return;
            }

            if (vhxVideoInfo == null) {
                this.onFailure(call, new NullPointerException("VHXVideoInfo is null"));
                return;
            }

            // if callback has been passed
            if (fetchListener != null) {
                // set the variable vhxHeaderUserId
                vhxHeaderUserId = response.headers().get(VHX_USER_ID_HEADER);

                // The X-User-Id header value (null if absent) is stored as the fallback user id
                // before success is posted.
                postRunnableFunc.invoke(() -> fetchListener.onSuccess(vhxVideoInfo));
            }
        }

        /**
         * Also reached from onResponse for error and null bodies, so listeners see a single
         * failure path.
         */
        @Override
        public void onFailure(@NonNull Call<VHXVideoInfo> call, final Throwable throwable) {
            if (fetchListener != null) {
                postRunnableFunc.invoke(() -> fetchListener.onFailure(throwable));
            }
        }
    }
}
