package tv.vhx.extension

import android.os.Handler
import android.os.Looper

/**
 * Runs the block on the main thread: now when already there, else posted to it.
 */
fun forceMainThread(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        block()
    } else {
        Handler(Looper.getMainLooper()).post(block)
    }
}
