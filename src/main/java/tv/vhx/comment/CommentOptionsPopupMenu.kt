/*
 * Popup menu of actions on a comment, anchored to a view and built from an androidx MenuBuilder
 * shown through MenuPopupHelper. Copy is always offered; the owner also gets Delete, while other
 * signed-in users get Report instead. Selections are turned into CommentOption values and passed
 * to itemSelectedListener, which callers set before calling show.
 */
package tv.vhx.comment

import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import tv.vhx.R
import tv.vhx.VHXApplication

class CommentOptionsPopupMenu(
    anchor: View,
    isOwner: Boolean
) {

    enum class CommentOption {
        EDIT, COPY, DELETE, REPORT
    }

    var itemSelectedListener: ((CommentOption) -> Unit)? = null

    private val builder = MenuBuilder(anchor.context)
    private val helper = MenuPopupHelper(anchor.context, builder, anchor)

    init {
        // Order values 101 to 103 keep Copy first, followed by Delete or Report.
        builder.rootMenu.add(
            0,
            R.id.options_popup_copy,
            101,
            VHXApplication.getString(R.string.item_details_comments_copy_button)
        )

        if (isOwner) {
            builder.rootMenu.add(
                0,
                R.id.options_popup_delete,
                102,
                VHXApplication.getString(R.string.item_details_comments_delete_button)
            )
        } else if (VHXApplication.preferences.isLoggedIn()) {
            builder.rootMenu.add(
                0,
                R.id.options_popup_report,
                103,
                VHXApplication.getString(R.string.item_details_comments_report_button)
            )
        }
        builder.setCallback(object : MenuBuilder.Callback {
            override fun onMenuModeChange(menu: MenuBuilder) {}

            // Every selection is reported as handled; unknown ids and a null listener are simply
            // ignored.
            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.options_popup_edit -> itemSelectedListener?.invoke(CommentOption.EDIT)
                    R.id.options_popup_copy -> itemSelectedListener?.invoke(CommentOption.COPY)
                    R.id.options_popup_delete -> itemSelectedListener?.invoke(CommentOption.DELETE)
                    R.id.options_popup_report -> itemSelectedListener?.invoke(CommentOption.REPORT)
                }
                return true
            }
        })
    }

    fun show() {
        helper.show()
    }
    fun dismiss() {
        // The isShowing check lets callers call dismiss repeatedly or before show without effect.
        if (helper.isShowing) {
            helper.dismiss()
        }
    }
}
