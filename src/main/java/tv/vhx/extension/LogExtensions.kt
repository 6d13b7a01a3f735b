package tv.vhx.extension

import android.util.Log

/**
 * Writes a debug message under the receiver's name: the string itself, or the class of any other object,
 * with the error's stack trace when one is given.
 */
fun Any.debugLog(message: String, error: Throwable? = null) {
    Log.d(this as? String ?: javaClass.simpleName, message, error)
}
