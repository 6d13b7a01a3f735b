package tv.vhx.util.connectivity

import android.view.View
import android.view.ViewGroup
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.inflate

/**
 * A tab screen that reports itself to analytics when shown and can cover itself with a
 * "no connection" overlay whose retry button calls [onNetworkRetry].
 */
abstract class NoNetworkOverlayBaseFragment : BaseFragment() {

    abstract val screen: Screen

    /** The collection and the product the screen shows, sent with its screen event. */
    open val screenCollectionId: Long? get() = null
    open val screenProductId: Long? get() = null

    private var noNetworkOverlay: View? = null

    override fun onResume() {
        super.onResume()
        sendScreenEvent()
    }

    // the tabs are switched by hiding and showing them
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            sendScreenEvent()
        }
    }

    private fun sendScreenEvent() = AnalyticsClient.sendScreenEvent(screen, screenCollectionId, productId = screenProductId)

    fun showNoNetworkOverlay() {
        val root = view as? ViewGroup ?: return
        if (noNetworkOverlay != null) return
        noNetworkOverlay = root.inflate(R.layout.view_no_network_overlay).also { overlay ->
            overlay.findViewById<View>(R.id.no_network_retry_button)?.setOnClickListener { onNetworkRetry() }
            root.addView(overlay)
        }
    }

    fun hideNoNetworkOverlay() {
        noNetworkOverlay?.let { overlay -> (overlay.parent as? ViewGroup)?.removeView(overlay) }
        noNetworkOverlay = null
    }

    open fun onNetworkRetry() {
        hideNoNetworkOverlay()
    }
}
