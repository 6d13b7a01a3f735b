/*
 * Handles an error from a my-list change. A selected view toasts the add error and an unselected
 * one the remove error, then isSelected is inverted to undo the change.
 */
package tv.vhx.browse

import android.widget.TextView
import tv.vhx.R
import tv.vhx.VHXApplication

internal class BrowseItemHolderMyListError(private val view: TextView): (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        if (view.isSelected) {
            VHXApplication.showToast(R.string.general_actions_my_list_add_error)
        } else if (!view.isSelected) {
            VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
        }

        // Remove on add errors and add on remove errors
        view.isSelected = !view.isSelected
    }
}
