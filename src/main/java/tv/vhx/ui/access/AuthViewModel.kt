package tv.vhx.ui.access

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.RequestBody
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.util.Branded

/**
 * Signs a customer in: with e-mail and password (the site's sign-in gives a code, the code an
 * OAuth token), or on TV with an activation code that the customer enters on the site. The token
 * is kept in the preferences.
 */
class AuthViewModel : ViewModel() {

    val activationCode = MutableLiveData<String>()

    private var email: String? = null
    private var password: String? = null
    private var activatedToken: OAuthToken? = null

    fun setCredentials(email: String, password: String) {
        this.email = email
        this.password = password
    }

    fun fetchOauthToken(): Single<OAuthToken> {
        val token = activatedToken?.let { Single.just(it) } ?: run {
            val email = email ?: return Single.error(IllegalStateException("No credentials to sign in with"))
            val body = RestClient.baseGsonBuilder.create().toJson(mapOf("email" to email, "password" to password))
            RestClient.publicApiService()
                .authenticate("${VHXApplication.preferences.baseUrl.trimEnd('/')}/login",
                    RequestBody.create(MediaType.parse("application/json"), body))
                .flatMap { response -> fetchToken(response.code ?: "") }
        }
        return token.doOnSuccess { store(it) }
    }

    /**
     * Creates the customer's account; the token it comes with signs the customer in.
     */
    fun createCustomer(email: String, password: String): Single<CustomerWithOAuth> {
        setCredentials(email, password)
        val body = RestClient.baseGsonBuilder.create().toJson(mapOf("email" to email, "password" to password))
        return RestClient.publicApiService()
            .createCustomer(RequestBody.create(MediaType.parse("application/json"), body))
            .subscribeOn(Schedulers.io())
            .doOnSuccess { activatedToken = it.oauth }
    }

    /**
     * Shows a new activation code and waits until the customer has entered it on the site.
     */
    fun startActivationCodeCheck(): Single<OAuthToken> =
        RestClient.publicApiService()
            .authenticateByCode(mapOf("client_id" to Branded.oauthClientId, "client_secret" to Branded.oauthClientSecret))
            .subscribeOn(Schedulers.io())
            .flatMap { response ->
                val code = response.code ?: ""
                activationCode.postValue(code)
                Single.defer { fetchToken(code) }
                    .retryWhen { errors -> errors.delay(ACTIVATION_CHECK_SECONDS, TimeUnit.SECONDS) }
            }
            .doOnSuccess { activatedToken = it }

    private fun fetchToken(code: String): Single<OAuthToken> =
        RestClient.publicApiService().fetchOAuthToken(code, Branded.oauthClientId, Branded.oauthClientSecret)

    private fun store(token: OAuthToken) {
        VHXApplication.preferences.accessToken = token.accessToken
        VHXApplication.preferences.refreshToken = token.refreshToken
        VHXApplication.initPlayerClient()
    }

    private companion object {
        const val ACTIVATION_CHECK_SECONDS = 5L
    }
}
