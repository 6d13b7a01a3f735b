package tv.vhx.api.client

/**
 * A model containing data generated from a request.
 *
 * @property value <T> typed data that represents what used to generate the result.
 * @property fromLocalStorage Set to true if the result came from cache or local storage.
 * @property error The [ErrorType] associated in case the result is from a failed request.
 */
open class VimeoOTTApiResult<T>(
    val value: T? = null,
    val fromLocalStorage: Boolean = false,
    val error: ErrorType? = null
) {

    companion object {

        /**
         * The result is flagged as local, and its error is always null.
         */
        fun <T> fromLocalStorage(value: T) = VimeoOTTApiResult(value, true)
    }
}
