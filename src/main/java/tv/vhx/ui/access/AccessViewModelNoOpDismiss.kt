/*
 * Dismiss callback that ignores the event, for places where a dismiss function is required.
 */
package tv.vhx.ui.access

import android.content.DialogInterface

object AccessViewModelNoOpDismiss : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
