/*
 * Maps each network-state update of the details screen onto what is shown: a delayed loading
 * indicator while running, hiding it and the error fragment on success, and on failure either a
 * geo-blocking dialog or a retryable error fragment. Null states and states without a status are
 * ignored. The loading view and current network state are read from the fragment, so the observer
 * keeps no state of its own.
 */
package tv.vhx.tv.details

import android.view.View
import androidx.lifecycle.Observer
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.video.Video
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.NetworkState

internal class TvItemDetailsFragmentNetworkStateObserver(private val fragment: TvItemDetailsFragment, private val view: View) : Observer<NetworkState?> {

    override fun onChanged(state: NetworkState?) {
        state ?: return

        // A state whose status is null returns here without changing the UI.
        when (state.status ?: return) {
            NetworkState.Status.RUNNING -> {
                // Display loading screen after three seconds of loading
                val containsErrorMessageFragment = fragment.childFragmentManager.fragments.any { it is TvErrorFragment }
                // When an error fragment is already shown, no delayed loading indicator is
                // scheduled over it.
                if (!containsErrorMessageFragment) {
                    view.postDelayed({
                        // Rechecked after 3000 ms: the indicator appears only if the state still
                        // equals LOADING, so a success or failure within three seconds never shows
                        // it.
                        if (fragment.model.networkState.value == NetworkState.LOADING) {
                            fragment.loadingView?.visibility = View.VISIBLE
                        }
                    }, 3000)
                }
            }
            NetworkState.Status.SUCCESS -> {
                fragment.loadingView?.visibility = View.GONE

                fragment.removeErrorFragment(null)
            }
            NetworkState.Status.FAILED -> {
                fragment.loadingView?.visibility = View.GONE

                if (state.exception.isGeoBlockingException()) {
                    // The parent collection id is reported only for Video items; every other item
                    // class sends null.
                    val collectionId = when {
                        fragment.itemClass == Video::class -> fragment.parentCollectionId
                        else -> null
                    }

                    AnalyticsClient.sendScreenEvent(Screen.UNAVAILABLE_GEOBLOCKED, collectionId, fragment.itemId)

                    TvFullScreenDialog.newInstance(
                        header = fragment.getString(R.string.video_player_errors_geoblocked_title_error),
                        title = fragment.getString(R.string.video_player_errors_geoblocked_message_error)
                    ).apply {
                        // Dismissing the dialog pops the parent fragment manager's back stack,
                        // closing the geo-blocked details screen.
                        setOnDismissListener {
                            fragment.parentFragmentManager.popBackStackAllowingStateLoss()
                        }
                    }.setPositiveButton(R.string.general_ok_button)
                        .show(fragment.childFragmentManager)
                } else {
                    // Any other failure shows an error fragment in layout_container whose refresh
                    // calls model.refresh(), which starts a new round of network states through
                    // this observer.
                    fragment.showErrorFragment(
                        parentId = R.id.layout_container,
                        onScreenViewed = { preventFocusEscape() },
                        onRefresh = { fragment.model.refresh() }
                    )
                }
            }
        }
    }

}
