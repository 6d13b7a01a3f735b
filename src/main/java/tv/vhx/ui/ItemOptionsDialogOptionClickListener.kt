/*
 * Forwards a tap on one option row to the adapter's selection listener, after briefly locking the
 * row against repeat taps on mobile.
 */
package tv.vhx.ui

import android.view.View

import tv.vhx.util.Device

class ItemOptionsDialogOptionClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val option: ItemOptionsDialog.Option<*>,
    private val adapter: ItemOptionsDialog.ItemOptionsAdapter,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // On mobile, block repeated taps until the delay has passed
        if (Device.isMobile) {
            // Locks clickedView, which need not be v. postDelayed unlocks it after delayMillis, so
            // a 500 ms delay ignores taps for 500 ms.
            clickedView.isClickable = false
            clickedView.postDelayed({
                clickedView.isClickable = true
            }, delayMillis)
        }
        // Runs on every platform. With no listener set, a tap only applies the mobile lock.
        adapter.itemSelectedListener?.invoke(option)
    }
}
