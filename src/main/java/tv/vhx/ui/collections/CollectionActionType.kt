/*
 * Enumerates, as a closed set, the actions a collection screen can report, so a when over it can
 * cover every case; only SelectedItem and WatchTrailer carry data.
 */
package tv.vhx.ui.collections

import android.view.View
import tv.vhx.api.models.item.Item

sealed class CollectionActionType {
    class SelectedItem(
        val item: Item,
        val parentId: Long? = null,
        val view: View? = null,
        val onFullscreen: Boolean = false
    ): CollectionActionType()

    object PermissionRequired : CollectionActionType()

    object Purchase : CollectionActionType()

    class WatchTrailer(val trailerId: Long) : CollectionActionType()

    object ResumeRegistration : CollectionActionType()

    object NetworkError : CollectionActionType()
}
