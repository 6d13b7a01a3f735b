package tv.vhx.extension

import android.util.Log

/**
 * Writes a debug message under the [tag]'s name (a string, or the class of any other object).
 */
fun debugLog(tag: Any, message: String, throwable: Throwable? = null) {
    Log.d(if (tag is String) tag else tag.javaClass.simpleName, message, throwable)
}
