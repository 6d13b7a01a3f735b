package tv.vhx.home

/**
 * An API answer the app cannot use, such as an item other than the one asked for.
 */
class VimeoOTTApiException(val error: VimeoOTTApiError, message: String) : Exception("$error: $message")

enum class VimeoOTTApiError {
  cantDecodeModel
}
