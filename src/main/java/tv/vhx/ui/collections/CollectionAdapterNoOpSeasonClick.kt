/*
 * Dialog click listener whose onClick ignores both the dialog and the chosen index.
 */
package tv.vhx.ui.collections

import android.content.DialogInterface

internal object CollectionAdapterNoOpSeasonClick : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Do nothing
    }
}
