package tv.vhx.firebase

import android.os.Bundle
import tv.vhx.home.HomeActivity

/**
 * The video and collection a push message names (its "video" and "collection" data, as strings),
 * as the home screen's launch extras.
 */
fun parseNotificationData(data: Bundle): Bundle = Bundle().apply {
    data.getString("video")?.toLongOrNull()?.let { putLong(HomeActivity.LAUNCH_VIDEO_EXTRA, it) }
    data.getString("collection")?.toLongOrNull()?.let { putLong(HomeActivity.LAUNCH_COLLECTION_EXTRA, it) }
}
