package tv.vhx.util

import android.content.res.Configuration
import tv.vhx.VHXApplication

/**
 * The kind of device the app runs on, from its configuration.
 */
object Device {

    val type: Type
        get() {
            val configuration = VHXApplication.res.configuration
            return when {
                configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION -> Type.TV
                configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
                else -> Type.PHONE
            }
        }

    enum class Type {
        PHONE, TABLET, TV
    }
}
