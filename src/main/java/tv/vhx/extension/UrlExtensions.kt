package tv.vhx.extension

/**
 * The URL without its http:// or https:// scheme, for display.
 */
fun String.removeHttp(): String = replaceFirst(Regex("^https?://"), "")
