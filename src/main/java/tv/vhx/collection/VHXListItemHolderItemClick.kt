/*
 * Click listener for a list card that, on mobile, disables the card for delayMillis and then
 * reports a Selected action, carrying the holder's itemView and the item, to the holder's
 * callback.
 */
package tv.vhx.collection

import android.view.View
import tv.vhx.api.models.item.Item
import tv.vhx.util.Device

class VHXListItemHolderItemClick(
    private val card: View,
    private val delayMillis: Long,
    private val holder: VHXListItemHolder,
    private val item: Item
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Briefly block repeated taps on mobile devices
        if (Device.isMobile) {
            card.isClickable = false
            card.postDelayed(object : Runnable {
                override fun run() {
                    card.isClickable = true
                }
            }, delayMillis)
        }

        // Nothing is reported when onItemActionCallback is null, but the clickability toggle above
        // still happens.
        holder.onItemActionCallback?.invoke(VHXListItemHolder.ItemAction.Selected(holder.itemView, item))
    }
}
