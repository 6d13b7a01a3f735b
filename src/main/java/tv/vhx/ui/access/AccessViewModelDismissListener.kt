/*
 * Adapts a Kotlin lambda into a DialogInterface.OnDismissListener and forwards each dismiss event
 * to it.
 */
package tv.vhx.ui.access

import android.content.DialogInterface

class AccessViewModelDismissListener(
    private val function: (DialogInterface) -> Unit
): DialogInterface.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) = function(dialog)
}
