/*
 * Platforms the app identifies itself as, read and written by Gson as lowercase API strings such
 * as android_tv.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

enum class PlatformIdentifier {
    @SerializedName("android") Android,
    @SerializedName("android_tv") AndroidTv,
    @SerializedName("fire_tv") FireTv
}
