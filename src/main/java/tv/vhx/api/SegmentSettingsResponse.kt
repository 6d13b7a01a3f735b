/*
 * Holds the heartbeat frequency and user-id flag from a settings response; each is null when
 * missing.
 */
package tv.vhx.api

import com.google.gson.annotations.SerializedName

data class SegmentSettingsResponse(
    @SerializedName("heartbeat_frequency") val heartbeatFrequency: Int?,
    @SerializedName("send_user_id") val sendUserId: Boolean?
)
