/*
 * String constants for a live stream's state, used by LiveState and the Video extensions.
 */
package tv.vhx.api.models.video

import androidx.annotation.Keep

@Keep
abstract class LiveStatus {

    companion object {
        const val PENDING = "pending"
        const val STARTED = "started"
        const val ENDED = "ended"
        const val DISCONNECTED = "disconnected"
    }
}
