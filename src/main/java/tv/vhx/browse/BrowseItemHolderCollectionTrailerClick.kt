/*
 * Opens a collection's trailer from a browse cell. When Device.isMobile is true, the tapped view
 * first stops taking clicks for delayMillis. HomeActivity is then asked to show a trailer
 * VideoDetailFragment, tagged with the trailer id as text.
 */
package tv.vhx.browse

import android.view.View
import tv.vhx.api.models.collection.Collection
import tv.vhx.home.HomeActivity
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailFragment

class BrowseItemHolderCollectionTrailerClick(
    private val clickedView: View,
    private val delayMillis: Long,
    private val trailerId: Long,
    private val holder: BrowseItemHolder,
    private val item: Collection
): View.OnClickListener {

    override fun onClick(view: View) {
        if (Device.isMobile) {
            clickedView.isClickable = false
            clickedView.postDelayed({
                clickedView.isClickable = true
            }, delayMillis)
        }

        val context = holder.itemView.context
        // Outside a HomeActivity, the tap does nothing beyond the click pause.
        if (context is HomeActivity) {
            context.navigateToFragment(
                VideoDetailFragment.newInstanceForTrailer(trailerId), trailerId.toString()
            )
        }
    }
}
