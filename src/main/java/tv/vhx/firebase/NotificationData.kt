package tv.vhx.firebase

import android.os.Bundle

/**
 * The video and collection a push message names (its "video" and "collection" data, as strings),
 * as the home screen's launch extras.
 */
fun parseNotificationData(data: Bundle): Bundle = Bundle().apply {
    data.getString("video")?.toLongOrNull()?.let { putLong("LaunchVideoExtra", it) }
    data.getString("collection")?.toLongOrNull()?.let { putLong("LaunchCollectionExtra", it) }
}
