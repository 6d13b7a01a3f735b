/*
 * Builds the app's single Retrofit instance and hands out its API interfaces. Every request
 * carries the stored access token as a bearer header. On a 401, the authenticator refreshes the
 * token once through refreshAccessToken and retries the request, or gives up. The Retrofit
 * instance is rebuilt whenever the stored base URL changes.
 */
package tv.vhx.api

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Route
import com.valrebex.player.vhx.VHXClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.OTTAnalyticsIntegration
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.video.Metadata

object RestClient {

    /**
     * The X pattern letter parses an ISO 8601 zone such as Z.
     */
    private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"

    /**
     * A getter, so each access builds a fresh builder that a caller can extend without affecting
     * other callers.
     */
    val baseGsonBuilder: GsonBuilder
        get() = GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .registerTypeAdapter(ItemListPage::class.java, CustomJsonDeserializers.ItemListPageDeserializer())
            .registerTypeAdapter(Metadata.Genre::class.java, MetadataGenreDeserializer())

    private val invalidRefreshToken = MutableLiveData<String>()

    private var retrofit: Retrofit? = null

    /**
     * Sends the signed-in customer's token with every request.
     */
    private val authorization = Interceptor { chain ->
        val token = VHXApplication.preferences.accessToken
        val request = chain.request()
        // With no stored token, the request goes out unchanged.
        chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
    }

    /**
     * On a 401, trades the refresh token for a new access token once.
     */
    private val tokenRefresh = Authenticator { _: Route?, response: Response ->
        if (response.priorResponse() != null) {
            // priorResponse is set when this request already followed an earlier response, so a
            // second 401 returns null. OkHttp then stops instead of refreshing in a loop.
            return@Authenticator null
        }
        // A failed refresh also yields null, which ends the retry.
        refreshAccessToken()?.let { response.request().newBuilder().header("Authorization", "Bearer $it").build() }
    }

    /**
     * Trades the refresh token for a new access token, which the player library gets too. When that
     * fails the session is over: the tokens are forgotten and [getInvalidRefreshTokenLiveData] tells so.
     */
    @Synchronized
    fun refreshAccessToken(): String? {
        val preferences = VHXApplication.preferences
        val refreshToken = preferences.refreshToken ?: return null
        val body = RequestBody.create(
            MediaType.parse("application/json"),
            baseGsonBuilder.create().toJson(mapOf("grant_type" to "refresh_token", "refresh_token" to refreshToken))
        )
        // Any exception counts as a failed refresh, so even a network error clears the tokens
        // below.
        val token = try {
            // A plain OkHttpClient sends this call without the bearer header or tokenRefresh, so a
            // 401 here cannot lead back into this method.
            retrofit().newBuilder().client(OkHttpClient()).build().create(LegacyPublicAPIServices::class.java).fetchOAuthToken(body).execute().body()
        } catch (e: Exception) {
            null
        }
        if (token?.accessToken == null) {
            preferences.accessToken = null
            preferences.refreshToken = null
            invalidRefreshToken.postValue(refreshToken)
            return null
        }
        preferences.accessToken = token.accessToken
        preferences.refreshToken = token.refreshToken
        // With no VHXClient instance, only the preferences get the new token.
        VHXClient.getInstance()?.accessToken = token.accessToken
        return token.accessToken
    }

    @Synchronized
    private fun retrofit(): Retrofit {
        // Retrofit needs a base URL that ends in a slash; trimming first means a URL with or
        // without one maps to the same value, so the cached instance still matches.
        val baseUrl = VHXApplication.preferences.baseUrl.trimEnd('/') + "/"
        // The cached instance is reused only while its base URL equals the current one; otherwise
        // a new instance replaces it.
        return retrofit?.takeIf { it.baseUrl().toString() == baseUrl } ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().addInterceptor(authorization).authenticator(tokenRefresh).build())
            .addConverterFactory(GsonConverterFactory.create(baseGsonBuilder.create()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            // Call.enqueue callbacks on the main thread, as Retrofit does on a device (not on a JVM host)
            .callbackExecutor { VHXApplication.uiHandler.post(it) }
            .build()
            .also { retrofit = it }
    }

    fun publicApiService(): PublicApiService = retrofit().create(PublicApiService::class.java)

    fun apiServices(): ApiServices = retrofit().create(ApiServices::class.java)

    fun legacyApiServices(): LegacyApiServices = retrofit().create(LegacyApiServices::class.java)

    fun vimeoOttApi(): VimeoOTTRemoteApiClient.Api = retrofit().create(VimeoOTTRemoteApiClient.Api::class.java)

    fun collectorApi(): OTTAnalyticsIntegration.Api = retrofit().create(OTTAnalyticsIntegration.Api::class.java)

    fun getInvalidRefreshTokenLiveData(): LiveData<String>? = invalidRefreshToken
}
