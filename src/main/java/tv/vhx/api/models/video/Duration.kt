/*
 * Gson-mapped video length; seconds stays -1 and formatted empty when the JSON omits them.
 */
package tv.vhx.api.models.video

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class Duration(
    @SerializedName("seconds") var seconds: Long = -1L,
    @SerializedName("formatted") var formatted: String = ""
)
