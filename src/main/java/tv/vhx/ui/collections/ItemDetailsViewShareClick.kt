package tv.vhx.ui.collections

import android.view.View
import tv.vhx.util.Device

/**
 * A [View.OnClickListener] that calls [ItemDetailsView.onShareButtonClick] when the view is tapped.
 */
class ItemDetailsViewShareClick(
    private val clickedView: View,
    private val delayMillis: Long,
    private val itemDetailsView: ItemDetailsView
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Disable button and re-enable after a short time to prevent double taps on mobile.
        if (Device.isMobile) {
            // The constructor's view is locked and handed on, not the view passed to onClick.
            clickedView.isClickable = false
            clickedView.postDelayed(object : Runnable {
                override fun run() {
                    clickedView.isClickable = true
                }
            }, delayMillis)
        }
        // The first tap acts at once; only taps during the following delayMillis are ignored.
        itemDetailsView.onShareButtonClick(clickedView)
    }
}
