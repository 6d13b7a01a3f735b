/*
 * Dialog listener that passes the tapped choice index to the adapter's sortBy and then dismisses
 * the dialog.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.content.DialogInterface
import android.os.Handler

internal class CollectionAdapterSortChoiceListener(
    private val adapter: CollectionAdapter,
    private val context: Context
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Both steps run 200 ms later on the looper of the thread that handles the click, after
        // onClick has returned.
        Handler().postDelayed({
            adapter.sortBy(which)
            dialog.dismiss()
        }, 200L)
    }

}
