/*
 * Applies a my-list result to a TextView: isSelected is set to added before the matching added or
 * removed toast, so the view reflects the outcome.
 */
package tv.vhx.browse

import android.widget.TextView
import tv.vhx.R
import tv.vhx.VHXApplication

internal class BrowseItemHolderMyListToast(private val view: TextView): (Boolean) -> Unit {

    override fun invoke(added: Boolean) {
        view.isSelected = added
        if (added) {
            VHXApplication.showToast(R.string.general_my_list_added_message_text)
        } else {
            VHXApplication.showToast(R.string.general_my_list_removed_message_text)
        }
    }
}
