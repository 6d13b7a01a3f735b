package tv.vhx.ui.collections

import android.content.DialogInterface

internal object CollectionAdapterShowSeasonDialogClosure : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Do nothing
    }
}
