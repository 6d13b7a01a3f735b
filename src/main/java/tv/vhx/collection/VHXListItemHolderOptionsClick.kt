/*
 * Click listener for an item's options button: on mobile it disables the button for delayMillis,
 * then shows ItemOptionsDialog with the given options and routes the chosen option back through
 * the holder. Download and MyList go to holder methods, Share opens a share sheet and reports a
 * Share action, and Remove deletes a purchase through the API, tying the request to the holder's
 * compositeDisposable.
 */
package tv.vhx.collection

import android.view.View
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.extension.addToContainer
import tv.vhx.extension.asActivity
import tv.vhx.extension.debugLog
import tv.vhx.ui.ItemOptionsDialog
import tv.vhx.util.Device
import tv.vhx.util.share.ShareIntentBuilder

class VHXListItemHolderOptionsClick(
    private val view: View,
    private val delayMillis: Long,
    private val holder: VHXListItemHolder,
    private val item: Item,
    private val availableOptions: List<ItemOptionsDialog.Option<*>>
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Briefly block repeated taps on mobile devices
        if (Device.isMobile) {
            view.isClickable = false
            view.postDelayed(object : Runnable {
                override fun run() {
                    view.isClickable = true
                }
            }, delayMillis)
        }

        ItemOptionsDialog.showFor(
            view.context,
            item,
            availableOptions
        ) { option ->
            when (option) {
                ItemOptionsDialog.Option.Download -> {
                    // Download only applies to videos; for any other item type the choice is
                    // ignored.
                    val video = item as? Video ?: return@showFor
                    holder.onDownloadBtnClick(video)
                    return@showFor
                }
                ItemOptionsDialog.Option.MyList -> {
                    holder.toggleWatchlist(item)
                    return@showFor
                }
                ItemOptionsDialog.Option.Share -> {
                    // Sharing needs an Activity; Video and Collection each have their own builder,
                    // and other item types open no share sheet.
                    view.context.asActivity?.let {
                        if (item is Video) {
                            ShareIntentBuilder().buildForVideo(it, item).show()
                        } else if (item is Collection) {
                            ShareIntentBuilder().buildForCollection(it, item).show()
                        }
                    } ?: holder.apply {
                        // When the context is not an Activity, no sheet is shown and this
                        // exception is only logged to analytics, never thrown.
                        val exception = ClassCastException("${view.context::class.java} cannot be cast to android.app.Activity")
                        AnalyticsClient.logException(exception)
                    }
                    // Reported whether or not a share sheet was actually shown.
                    holder.onItemActionCallback?.invoke(VHXListItemHolder.ItemAction.Share(item))
                    return@showFor
                }
                ItemOptionsDialog.Option.Remove -> {
                    // Only purchases can be removed; for other items this option does nothing.
                    if (item !is Purchase) {
                        return@showFor
                    }
                    // Success needs no handling here and errors are only logged; adding to
                    // compositeDisposable lets the holder dispose the pending request.
                    VimeoOTTApiClient.PurchaseApiClient.deletePurchase(item.id).subscribeBy(
                        onError = {
                            holder.debugLog("Error deleting purchase", it)
                        }
                    ).addToContainer(holder.compositeDisposable)
                    return@showFor
                }
            }
        }
    }
}
