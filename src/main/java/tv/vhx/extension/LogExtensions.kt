package tv.vhx.extension

import android.util.Log

/**
 * Writes a debug message under the receiver's name: the string itself, or the class of any other object.
 */
fun Any.debugLog(message: String, throwable: Throwable? = null) {
    Log.d(this as? String ?: javaClass.simpleName, message, throwable)
}
