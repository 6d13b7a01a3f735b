/*
 * Gson-mapped reference to a collection by id, 0 when absent.
 */
package tv.vhx.api.models.video

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class UpNextCollection(
    @SerializedName("id") var id: Long = 0L
)
