package tv.vhx.api.legacy

import tv.vhx.api.legacy.retrofit.RetrofitError

/**
 * Why a list could not be loaded: the message, and the status code when the server answered.
 */
class ListReceiverError(val message: String?, val statusCode: Int?) {

    companion object {
        fun fromRetrofitError(error: RetrofitError) = ListReceiverError(error.message, error.response?.code())
    }
}
