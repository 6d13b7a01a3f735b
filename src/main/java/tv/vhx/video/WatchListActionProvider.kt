package tv.vhx.video

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.core.view.ActionProvider

import com.jakewharton.rxbinding2.view.RxView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.util.SizeHelper

/**
 * A custom _action provider_ implementation for the the _watch list_ [MenuItem].
 *
 * @param context A [Context] instance.
 */
class WatchListActionProvider(context: Context) : ActionProvider(context) {

    /**
     * Getter/Setter to retrieve/set the value of _selected_
     */
    var selected: Boolean
        get() = view.isSelected
        set(value) {
            view.isSelected = value
        }

    /**
     * Public property to set the parent collection id.
     */
    var parentCollectionId: Long? = null

    /**
     * Property to hold the [Video] instance to be added/removed from the _watch list_.
     */
    var video: Video? = null

    /**
     * Public property to set a listener for forbidden actions.
     */
    var onActionListener: ((VHXVideoActionBar.Action) -> Unit)? = null

    /**
     * The action [View], set in [onCreateActionView].
     */
    private lateinit var view: View

    /**
     * Called by Android _UI Thread_ to get an instance of the _action layout_.
     */
    override fun onCreateActionView(): View {
        val iconButton = ImageView(context)
        iconButton.setImageResource(R.drawable.my_list_button_light)
        iconButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
        val size = SizeHelper.getPixels(context, 48.0f)
        iconButton.minimumWidth = size
        iconButton.minimumHeight = size

        // Must be set before the click stream starts. selected and onPerformDefaultAction read
        // this lateinit view and throw if called before onCreateActionView.
        view = iconButton

        RxView.clicks(view)
                .filter {
                    val loggedIn = VHXApplication.preferences.isLoggedIn
                    when {
                        // Toggles the icon before any request is made, so the user sees the change
                        // at once. The request itself decides add or remove from
                        // manager.isOnMyList, not from this flag.
                        loggedIn -> selected = !selected
                        else -> {
                            selected = false
                            onActionListener?.invoke(VHXVideoActionBar.Action.Forbidden(VHXVideoActionBar.Action.Forbidden.Target.WATCH_LIST))
                        }
                    }

                    // Clicks from a logged-out user stop here, so they never reach the debounce or
                    // the request.
                    loggedIn
                }
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMapSingle {
                    val manager = VimeoOTTApiClient.getBrandedProductApiClient().myListManager
                    return@flatMapSingle video?.let {
                        // The Single emits the new membership: true means the video is now on the
                        // list.
                        val onList = manager.isOnMyList(it)
                        when (onList) {
                            true -> manager.removeFromWatchlist(it, parentCollectionId, Screen.VIDEO_DETAIL)
                            false -> manager.addToWatchlist(it, parentCollectionId, Screen.VIDEO_DETAIL)
                        }.toSingle { !onList }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                            // Because of the early toggle, selected holds the attempted state:
                            // true means adding failed.
                            when {
                                selected -> VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                                !selected -> VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                            }

                            // Undoes the early toggle so the icon matches the list again.
                            selected = !selected
                        }
                // a failed request ends the clicks' stream: listen to the clicks again
                .retry()
                .subscribeBy(
                        onNext = {
                            iconButton.isSelected = it

                            when {
                                it == true -> VHXApplication.showToast(R.string.general_my_list_added_message_text)
                                it == false -> VHXApplication.showToast(R.string.general_my_list_removed_message_text)
                            }
                        }
                )

        return view
    }

    /**
     * Default action when this is clicked
     */
    override fun onPerformDefaultAction(): Boolean {
        // Sends the menu's default action through the same click stream, so it gets the same login
        // check and debounce.
        view.callOnClick()
        return true
    }
}
