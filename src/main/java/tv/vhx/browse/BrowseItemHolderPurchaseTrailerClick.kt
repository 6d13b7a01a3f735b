/*
 * Opens a purchase's trailer from a browse cell. When Device.isMobile is true, the tapped view
 * stops taking clicks for delayMillis. HomeActivity is then asked to show a trailer
 * VideoDetailFragment, tagged with the trailer id as text.
 */
package tv.vhx.browse

import android.view.View
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.home.HomeActivity
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailFragment

class BrowseItemHolderPurchaseTrailerClick(
    private val clickedView: View,
    private val delayMillis: Long,
    private val trailerId: Long,
    private val holder: BrowseItemHolder,
    private val item: Purchase
): View.OnClickListener {

    override fun onClick(view: View) {
        if (Device.isMobile) {
            clickedView.isClickable = false
            clickedView.postDelayed({
                clickedView.isClickable = true
            }, delayMillis)
        }

        val context = holder.itemView.context
        // In any other host context, the tap only pauses clicks and does not navigate.
        if (context is HomeActivity) {
            context.navigateToFragment(
                VideoDetailFragment.newInstanceForTrailer(trailerId), trailerId.toString()
            )
        }
    }
}
