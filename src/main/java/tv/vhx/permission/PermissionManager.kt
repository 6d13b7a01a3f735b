/*
 * Decides whether the user may open content: an active subscription status in application
 * preferences grants everything, and otherwise each overload falls back to a check on the item
 * itself.
 */
package tv.vhx.permission

import com.valrebex.player.vhx.model.VHXVideoInfo
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.ui.access.SubscriptionStatus
import tv.vhx.util.Branded

object PermissionManager {

    fun hasPermission(): Boolean {
        return VHXApplication.preferences.subscriptionStatus == SubscriptionStatus.ACTIVE
    }

    fun hasPermission(item: Item?): Boolean {
        // A null item or any other subtype is denied unless subscribed, purchases are always
        // allowed, and extra files need both a free brand and a logged-in user.
        return hasPermission() || when (item) {
            is Collection -> item.hasFreeVideos
            is Video -> item.isFree
            is ExtraFile -> Branded.isFree && VHXApplication.preferences.isLoggedIn
            is Purchase -> true
            else -> false
        }
    }

    fun hasPermission(videoInfo: VHXVideoInfo): Boolean {
        return hasPermission() || videoInfo.isFree
    }
}
