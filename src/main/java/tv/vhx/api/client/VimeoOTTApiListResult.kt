package tv.vhx.api.client

/**
 * A result for list based requests.
 *
 * @property elements A list of the generic type passed.
 * If null, it can indicate that the result of the request is null or that the request fails.
 * @property page The page of the result that the model represents.
 * @property totalItems Amount of total items available. If [TOTAL_ITEMS_UNDEFINED], it means that
 * the response does not contain pagination data.
 * @property fromLocalStorage Set to true if the result cames from cache or local storage.
 * @property error The [ErrorType] associated in case the result is from a failed request.
 */
class VimeoOTTApiListResult<T>(
    elements: List<T>? = null,
    val page: Int,
    val totalItems: Int = TOTAL_ITEMS_UNDEFINED,
    fromLocalStorage: Boolean = false,
    error: ErrorType? = null
) : VimeoOTTApiResult<List<T>>(elements, fromLocalStorage, error) {

    companion object {
        /**
         * Marks a response that has no pagination data.
         */
        private const val TOTAL_ITEMS_UNDEFINED = -1

        /**
         * Local results get no pagination total and no error.
         */
        fun <T> fromLocalStorage(value: List<T>?, page: Int) =
            VimeoOTTApiListResult(value, page, fromLocalStorage = true)
    }
}
