/*
 * Singleton function that returns a new Handler on each invocation.
 */
package tv.vhx.video

import android.os.Handler

internal object VideoDetailFragmentTimeoutHandler: () -> Handler {

    // region Function
    override fun invoke(): Handler {
        return Handler()
    }
    // endregion

}
