/*
 * Purchase-button listener: on mobile it makes the view unclickable for delayMillis, then asks the
 * home activity, if present, to close the video and open the purchase dialog.
 */
package tv.vhx.video

import android.view.View

import tv.vhx.util.Device

class VideoDetailFragmentPurchaseButtonClick(
    private val clickedView: View,
    private val delayMillis: Long,
    private val fragment: VideoDetailFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (Device.isMobile()) {
            clickedView.isClickable = false
            clickedView.postDelayed({
                clickedView.isClickable = true
            }, delayMillis)
        }
        fragment.getHomeActivity()?.closeVideoAndOpenPurchaseDialog()
    }
}
