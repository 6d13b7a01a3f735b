package tv.vhx.api.legacy.retrofit

import okhttp3.Response

/**
 * A legacy API call that failed: with the server's [response], or without one when it was not reached.
 */
class RetrofitError(message: String?, val response: Response?) : Exception(message)
