/*
 * Shows a purchase's video count followed by the plural resource text chosen for that count.
 */
package tv.vhx.api.models.purchase

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * How many videos the purchase holds.
 */
val Purchase.formattedCount: String
    get() = "$videosCount ${VHXApplication.res.getQuantityString(R.plurals.general_videos_text, videosCount)}"

/**
 * A Java-visible name for the same text.
 */
@JvmName("formattedCountOf")
fun Purchase.getFormattedCount(): String = formattedCount
