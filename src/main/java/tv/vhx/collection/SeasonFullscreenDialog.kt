/*
 * Builds a fullscreen dialog that lists seasons through a given adapter under a toolbar. Closing
 * it from the toolbar dismisses the dialog, and the caller's dismiss listener is attached at
 * construction.
 */
package tv.vhx.collection

import android.content.Context
import android.content.DialogInterface
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import tv.vhx.R
import tv.vhx.dialog.CustomDialog
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.ui.theme.ThemeManager

class SeasonFullscreenDialog(
    context: Context,
    seasonAdapter: CollectionSeasonAdapter,
    onDismissListener: DialogInterface.OnDismissListener
): CustomDialog.Builder(context, R.layout.dialog_season_chooser) {

    val toolbar: Toolbar

    init {
        toolbar = this.rootView.findViewById(R.id.toolbar)
        this.setOnDismissListener(onDismissListener)
        toolbar.setTitle(R.string.general_item_detail_season_plural_text)
        // Phones show a back icon and other device types show a close icon; both are resolved from
        // theme attributes.
        val drawable = if (Device.type == Device.Type.PHONE) R.attr.actionBarBackDrawable else R.attr.actionBarCloseDrawable
        toolbar.setNavigationIcon(ThemeManager.getAttributeDrawable(context, drawable))
        toolbar.setNavigationOnClickListener { this.dismiss() }

        this.setFullscreen(true)

        rootView.findViewById<RecyclerView>(R.id.list).apply {
            // The layout manager takes its context from the dialog's root view.
            layoutManager = SafeLinearLayoutManager(this@SeasonFullscreenDialog.rootView.context)
            adapter = seasonAdapter
        }
    }
}
