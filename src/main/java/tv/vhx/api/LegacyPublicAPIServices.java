/*
 * Retrofit interface for customer lookup, OAuth token, sign-up and authentication requests. The
 * path constants are compile-time strings so they can be used inside the annotations. Methods
 * taking an @Url argument get their full endpoint from the caller at call time. These methods
 * ignore the base path.
 */
package tv.vhx.api;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

import tv.vhx.api.models.Customer;
import tv.vhx.api.models.authentication.AuthenticationResponse;
import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.api.models.subscription.CustomerWithOAuth;

@Deprecated
public interface LegacyPublicAPIServices
{
    String CUSTOMERS = "/customers";
    String OAUTH_TOKEN = "/oauth/token/";
    String CUSTOMERS_SUBSCRIPTION = "/customers/subscription/";
    String CUSTOMERS_FIND_BY_EMAIL = "/customers/find_by_email/";
    String CUSTOMERS_FIND_BY_BILLING = "/customers/find_by_billing/";

    @GET( CUSTOMERS_FIND_BY_EMAIL )
    Call< BrandedLogin > checkAccountStatus( @Query( value = "email", encoded = true ) String email );

    @GET( CUSTOMERS_SUBSCRIPTION )
    Call< Customer > checkCustomerStatus( @Query( value = "email", encoded = true ) String email );

    @POST( OAUTH_TOKEN )
    @Headers( { "Accept: application/json", "Content-Type: application/json" } )
    Call< OAuthToken > fetchOAuthToken( @Body RequestBody requestBody );

    @POST( CUSTOMERS )
    @Headers( { "Accept: application/json", "Content-Type: application/json" } )
    Call< CustomerWithOAuth > createCustomer( @Body RequestBody requestBody );

    @POST( CUSTOMERS_FIND_BY_BILLING )
    @Headers( { "Accept: application/json", "Content-Type: application/json" } )
    Call< CustomerWithOAuth > findCustomerByBilling( @Body RequestBody requestBody );

    @POST
    @Headers( { "Accept: application/json", "Content-Type: application/json" } )
    Call<AuthenticationResponse> authenticate( @Url String url, @Body RequestBody credentials );

    @POST
    Call<ResponseBody> sendPushToken( @Url String url, @Body Map< String, String > push_token );

    @POST
    @Headers( { "Accept: application/json", "Content-Type: application/json" } )
    Call< OAuthToken > checkAuthenticationStatus( @Url String url, @Body RequestBody credentials );
}
