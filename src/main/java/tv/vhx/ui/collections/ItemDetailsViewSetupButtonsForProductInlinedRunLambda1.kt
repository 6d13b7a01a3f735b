/*
 * Handles a tap on the purchase button. On mobile it briefly blocks repeat taps, then picks
 * exactly one outcome in order: a pending unsent receipt reports PurchasePending, any other unsent
 * receipt resumes registration, a failed access-info load reloads, and missing buy and rent
 * products show an unavailable dialog. Otherwise it requests a purchase through the view's action
 * listener.
 */
package tv.vhx.ui.collections

import android.view.View
import android.widget.TextView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.util.Device

class ItemDetailsViewSetupButtonsForProductInlinedRunLambda1(
    private val clickedView: View,
    private val delayMillis: Long,
    private val textView: TextView,
    private val tvodAccessInfo: TvodAccessInfo,
    private val itemDetailsView: ItemDetailsView,
    private val reload: () -> Unit
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Disable button and re-enable after a short time to prevent double taps on mobile.
        if (Device.isMobile) {
            // The view stays unclickable until the posted runnable runs delayMillis later, so taps
            // inside that window are dropped.
            clickedView.isClickable = false
            clickedView.postDelayed(object : Runnable {
                override fun run() {
                    clickedView.isClickable = true
                }
            }, delayMillis)
        }
        val receiptData = VHXApplication.preferences.unsentReceiptData
        when {
            // The pending check must come before the general unsent-receipt branch, which would
            // also match a pending receipt.
            receiptData != null && receiptData.isPending -> {
                // If onActionListener is null, the tap has no effect beyond the clickable lock.
                itemDetailsView.onActionListener?.invoke(ItemDetailsView.ActionType.PurchasePending)
            }
            VHXApplication.preferences.unsentReceiptData != null -> {
                itemDetailsView.onActionListener?.invoke(ItemDetailsView.ActionType.ResumeRegistration)
            }
            tvodAccessInfo.loadError != null -> {
                // Item data load failed - reload item data.
                reload()
            }
            tvodAccessInfo.buyInApp == null && tvodAccessInfo.rentInApp == null -> {
                // Buy and rental productIds invalid/missing - show dialog saying product is not available for purchase.
                textView.context?.showDialogIfNotFinishing(builder = {
                    it.setTitle(R.string.product_purchase_unavailable_error_title_text)
                    it.setMessage(R.string.product_purchase_unavailable_text)
                    it.setPositiveButton(R.string.general_ok_button, null)
                })
            }
            else -> {
                itemDetailsView.onActionListener?.invoke(ItemDetailsView.ActionType.Purchase)
            }
        }
    }
}
