package tv.vhx

import okhttp3.MediaType
import okhttp3.RequestBody
import tv.vhx.api.RestClient
import vhxapi.VhxApiServer

/**
 * The VHX API replacement (stubs/vhx-api) started on this machine, with the app pointed at it.
 */
class ApiReplacement {

    val server: VhxApiServer = VhxApiServer.start(0)

    init {
        VHXApplication.preferences.baseUrl = server.baseUrl()
    }

    /**
     * Signs the customer in as the app does: credentials for a code, the code for a token.
     */
    fun signIn(email: String) {
        val credentials = RequestBody.create(MediaType.parse("application/json"), """{"email": "$email", "password": "secret"}""")
        val customer = RestClient.publicApiService().authenticate("${server.baseUrl()}/login", credentials).blockingGet()
        val token = RestClient.publicApiService().fetchOAuthToken(customer.code!!, "client", "secret").blockingGet()
        VHXApplication.preferences.accessToken = token.accessToken
        VHXApplication.preferences.refreshToken = token.refreshToken
        VHXApplication.preferences.userId = customer.id.toString()
    }

    fun stop() = server.stop()
}
