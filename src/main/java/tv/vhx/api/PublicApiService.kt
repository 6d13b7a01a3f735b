/*
 * Declares Retrofit endpoints for site configuration, account lookup, sign-in, token exchange,
 * customer creation and receipt linking, each returning an RxJava Single. Fixed paths are built
 * from the constants at the top. Several methods instead take a full @Url, so the caller chooses
 * the target at call time. JSON posts set Accept and Content-Type headers themselves and take a
 * RequestBody the caller has already built.
 */
package tv.vhx.api

import io.reactivex.Single

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

import tv.vhx.api.models.LegacyCustomer
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.util.SiteConfiguration

/**
 * Base path that CUSTOMER_PRODUCTS and CUSTOMERS_FIND_BY_EMAIL extend through string templates.
 */
const val CUSTOMERS = "/customers"

const val CUSTOMER_PRODUCTS = "$CUSTOMERS/{id}/products"

const val CUSTOMERS_FIND_BY_EMAIL = "$CUSTOMERS/find_by_email/"

const val CUSTOMERS_FIND_BY_BILLING = "/customers/find_by_billing/"

/**
 * The trailing slash lets fetchOAuthToken append the code directly, giving "/oauth/codes/{code}",
 * while authenticateByCode posts to the bare path.
 */
const val OAUTH_CODES = "/oauth/codes/"

interface PublicApiService {

    /**
     * Retrieve a site's configuration.
     */
    @GET("/sites/{id}/config")
    fun getSiteConfig(@Path("id") siteId: String): Single<SiteConfiguration>

    /**
     * Check if there is an account associated with an email address.
     */
    @GET(CUSTOMERS_FIND_BY_EMAIL)
    fun checkAccountStatus(
        @Query(value = "email", encoded = true) email: String?
    ): Single<BrandedLogin>

    /**
     * With encoded = true, Retrofit inserts the email as given, so callers must pass it already
     * URL-encoded; checkAccountStatus above works the same way.
     */
    @GET("/customers/subscription")
    fun checkCustomerStatus(
        @Query(value = "email", encoded = true) email: String?
    ): Single<LegacyCustomer>

    /**
     * Authenticate a user.
     */
    @Headers(
        "Accept: application/json",
        "Content-Type: application/json"
    )
    @POST
    fun authenticate(
        @Url subDomainAuthenticateURI: String,
        @Body requestBody: RequestBody
    ): Single<AuthenticationResponse>

    /**
     * Exchange an authentication code for an OAuth access token.
     */
    @GET("$OAUTH_CODES{code}")
    fun fetchOAuthToken(
        @Path("code") code: String,
        @Query("client_id") clientId: String,
        @Query("client_secret") clientSecret: String
    ): Single<OAuthToken>

    @Headers(
        "Accept: application/json",
        "Content-Type: application/json"
    )
    /**
     * Code, verifier, redirect and client id go in the query string, not a body, and grantType is
     * "authorization_code" unless a caller overrides it.
     */
    @POST
    fun fetchSsoOAuthToken(
        @Url tokenUrl: String,
        @Query("code") code: String,
        @Query("code_verifier") codeVerifier: String,
        @Query("redirect_uri") redirectUri: String,
        @Query("client_id") clientId: String,
        @Query("grant_type") grantType: String = "authorization_code"
    ): Single<OAuthToken>

    /**
     * Creates a customer with an authorization token.
     */
    @Headers(
        "Accept: application/json",
        "Content-Type: application/json"
    )
    @POST(CUSTOMERS)
    fun createCustomer(@Body requestBody: RequestBody): Single<CustomerWithOAuth>

    /**
     * Checks the status of a magic link at the given URL.
     */
    @Headers(
        "Accept: application/json",
        "Content-Type: application/json"
    )
    /**
     * Returns the raw Response, so the caller can read the HTTP status as well as the body, which
     * may be null.
     */
    @POST
    fun checkMagicLinkStatus(
        @Url statusUrl: String,
        @Body requestBody: RequestBody
    ): Single<Response<ResponseBody?>>

    /**
     * Finds a customer by their billing information.
     */
    @Headers(
        "Accept: application/json",
        "Content-Type: application/json"
    )
    @POST(CUSTOMERS_FIND_BY_BILLING)
    fun findCustomerByBilling(@Body requestBody: RequestBody?): Single<CustomerWithOAuth>

    /**
     * Associate a receipt with a user.
     */
    @Headers(
        "Accept: application/json",
        "Content-Type: application/json"
    )
    /**
     * Response<Any> exposes the status and headers without needing a specific body model.
     */
    @PUT(CUSTOMER_PRODUCTS)
    fun associateReceipt(
        @Path("id") userId: String,
        @Body requestBody: RequestBody
    ): Single<Response<Any>>

    /**
     * Authorize a device request using a code.
     */
    @POST(OAUTH_CODES)
    fun authenticateByCode(@Body options: Map<String, String>): Single<CodeResponse>
}
