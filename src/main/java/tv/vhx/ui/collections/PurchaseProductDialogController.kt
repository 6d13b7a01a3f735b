package tv.vhx.ui.collections

import androidx.fragment.app.DialogFragment

/**
 * Binds purchase product details to a dialog.
 */
interface PurchaseProductDialogController {

    /**
     * Binds the given dialog to its purchase details.
     */
    fun bindDetails(dialog: DialogFragment)

    companion object {

        // Prefixed with the interface name to keep the key distinct.
        const val TVOD_ACCESS_INFO = "PurchaseProductDialogController.tvodAccessInfo"
    }
}
