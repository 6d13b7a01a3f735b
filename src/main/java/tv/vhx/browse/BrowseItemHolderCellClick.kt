/*
 * Handles a tap on a browse cell: when Device.isMobile is true, the tapped view stops taking
 * clicks for delayMillis, then the holder's listener receives onItemClick with the row and adapter
 * positions.
 */
package tv.vhx.browse

import android.view.View
import tv.vhx.util.Device

class BrowseItemHolderCellClick(
    private val clickedView: View,
    private val delayMillis: Long,
    private val holder: BrowseItemHolder,
    private val itemView: View
): View.OnClickListener {

    override fun onClick(view: View) {
        if (Device.isMobile) {
            clickedView.isClickable = false
            clickedView.postDelayed({
                clickedView.isClickable = true
            }, delayMillis)
        }
        holder.onActionListener?.onItemClick(itemView, holder.rowPosition, holder.adapterPosition)
    }
}
