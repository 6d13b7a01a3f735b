package tv.vhx.ui.access

import android.content.DialogInterface

object AccessViewModelShowSubscriptionExpiredMessageClosure : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
