package tv.vhx.extension

import retrofit2.HttpException

private const val HTTP_UNAVAILABLE_FOR_LEGAL_REASONS = 451

/**
 * The API refused the content in the customer's region (HTTP 451), whether the error is the HTTP
 * error itself or carries its message.
 */
fun Throwable?.isGeoBlockingException(): Boolean =
    (this as? HttpException)?.code() == HTTP_UNAVAILABLE_FOR_LEGAL_REASONS ||
        this?.message?.startsWith("HTTP $HTTP_UNAVAILABLE_FOR_LEGAL_REASONS") == true
