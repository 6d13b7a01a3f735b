/*
 * Lint annotation limiting annotated strings to the four LiveStatus constants, kept at runtime.
 */
package tv.vhx.api.models.video

import androidx.annotation.Keep
import androidx.annotation.StringDef

@Keep
@StringDef(LiveStatus.PENDING, LiveStatus.STARTED, LiveStatus.ENDED, LiveStatus.DISCONNECTED)
@Retention(AnnotationRetention.RUNTIME)
annotation class LiveState
