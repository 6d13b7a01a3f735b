/*
 * Binds one list entry (a purchase, a collection or a video) into a recycled row view. It picks
 * the thumbnail, text, lock state, progress, live badge and options menu from the item's type and
 * access, and passes user actions outward through onItemActionCallback. bind must run for each
 * item shown, and it first clears the holder's composite disposable so that watchlist requests
 * started for an earlier item no longer deliver results. Download and watchlist work runs on the
 * IO scheduler and reports back on the main thread. There the download status is resolved by the
 * handler built in bind, and the watchlist outcome is shown as a toast and forwarded as an
 * ItemAction.
 */
package tv.vhx.collection

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getFormattedSeasonsText
import tv.vhx.api.models.collection.getFormattedVideosText
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isFree
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.getFormattedCount
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDurationSuffixed
import tv.vhx.api.models.video.playstate.getPercentageViewed
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.extension.debugLog
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.ItemOptionsDialog
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.getAsyncDownloadStatus
import tv.vhx.util.download.ui.DownloadActionHandler
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView

/**
 * Row holder whose constructor settings stay fixed for its life: parentCollectionId and screen go
 * to every watchlist add or remove, isMetadataItem swaps a video's description for its parent
 * name, and thumbnailType picks both the thumbnail variant and the image aspect ratio.
 */
class VHXListItemHolder(itemView: View,
                        val parentCollectionId: Long?,
                        val screen: Screen,
                        val isMetadataItem: Boolean = false,
                        val thumbnailType: ThumbnailType = ThumbnailType.DEFAULT) : BaseHolder(itemView) {

    companion object {
        const val TRANSITION_PREFIX = "ItemHolder"
    }

    /**
     * Represents an action taken by the user on a list item.
     */
    sealed class ItemAction(val item: Item) {
        /**
         * Selected carries the clicked view, MyList carries the boolean produced in
         * toggleWatchlist, and Download and Share carry only the item.
         */
        class Selected(val view: View, vhxListItem: Item) : ItemAction(vhxListItem)
        class Download(vhxListItem: Item) : ItemAction(vhxListItem)
        class MyList(vhxListItem: Item, val isOnMyList: Boolean) : ItemAction(vhxListItem)
        class Share(vhxListItem: Item) : ItemAction(vhxListItem)
    }

    /**
     * Set by the owner to receive actions; every call goes through a null-safe invoke, so while
     * this is null, clicks and watchlist results reach no one.
     */
    var onItemActionCallback: ((ItemAction) -> Unit)? = null

    // VIEWS

    private val title: TextView? = itemView.findViewById(R.id.item_title)
    /**
     * findViewById returns null when the row layout lacks an id, so each view here is optional and
     * every access to it is null-safe.
     */
    private val description: TextView? = itemView.findViewById(R.id.item_description)
    private val videoDuration: TextView? = itemView.findViewById(R.id.collection_item_duration)
    private val thumb: ImageView? = itemView.findViewById(R.id.item_thumb)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.collection_item_progress)
    private val optionsButton: View? = itemView.findViewById(R.id.collection_item_options)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)

    private val itemDivider: View? = itemView.findViewById(R.id.collection_item_divider)

    /**
     * Holds watchlist subscriptions; bind clears it rather than disposing it, so the holder can be
     * reused.
     */
    internal val compositeDisposable = CompositeDisposable()

    // DOWNLOAD

    private var actionHandler: DownloadActionHandler? = null
    /**
     * Kept apart from compositeDisposable, so a download-status lookup survives a rebind and is
     * only replaced by the next download click.
     */
    private var downloadDisposable: Disposable? = null

    // INIT

    init {
        (thumb as? AspectRatioImageView)?.aspectRatio = thumbnailType.aspectRatio
    }

    // UI

    fun bind(item: Item, isLastItem: Boolean = false, parentPurchaseId: Long? = null) {
        // Clear rxJava disposables
        compositeDisposable.clear()

        // SQUARE and VERTICAL have their own images; any other type, DEFAULT included, uses the
        // list thumbnail.
        when (thumbnailType) {
            ThumbnailType.SQUARE -> thumb?.loadImage(item.getSquareThumbnailOrBlank())
            ThumbnailType.VERTICAL -> thumb?.loadImage(item.getVerticalThumbnailOrBlank())
            else -> thumb?.loadImage(item.getListThumbnailOrBlank())
        }
        title?.text = item.name

        // Inside a purchased bundle, access comes from PurchaseManager instead of the item's own
        // lock: the item is locked only when the bundle isn't owned and the item isn't free, so a
        // free item in an unowned bundle still shows as unlocked.
        if (parentPurchaseId != null) {
            val hasAccess = PurchaseManager.hasAccess(parentPurchaseId)
            decideLock(!hasAccess && item.isFree.not())
        } else {
            decideLock(item.isLocked)
        }

        // Set up UI detail based on item type
        if (item is Purchase) {
            // Purchase
            description?.setText(item.appendExpirationDateTo(item.getFormattedCount()), TextView.BufferType.SPANNABLE)
            // Purchases show no progress, badge or duration; the options button appears only once
            // the purchase has expired, which matches the onlyRemove choice made below.
            progressBar?.visibility = View.INVISIBLE
            liveBadgeView?.visibility = View.GONE
            videoDuration?.visibility = View.GONE
            optionsButton?.visibility = if (item.isExpired()) View.VISIBLE else View.GONE
        } else if (item is Collection) {
            // Collection
            description?.text = when (item.type) {
                // A count of zero leaves the description blank, e.g. a series with 0 seasons shows
                // "" while one with 3 shows "3" followed by the formatted seasons text.
                CollectionType.SERIES -> if (item.seasonsCount > 0) "${item.seasonsCount} ${item.getFormattedSeasonsText()}" else ""
                CollectionType.MOVIE,
                CollectionType.PLAYLIST -> if (item.videosCount > 0) "${item.videosCount} ${item.getFormattedVideosText()}" else ""
                else -> ""
            }
            progressBar?.visibility = View.INVISIBLE
            liveBadgeView?.visibility = View.GONE
            videoDuration?.visibility = View.GONE
            optionsButton?.visibility = View.VISIBLE
        } else if (item is Video) {

            val bodyText = item.getDescriptionPlainText()

            // Video
            when {
                // Order of precedence: metadata rows show the parent name, then an empty
                // plain-text description falls back to the suffixed duration, and otherwise the
                // description itself is shown.
                isMetadataItem -> description?.text = item.metadata?.parentName
                bodyText.isEmpty() -> description?.text = item.formattedDurationSuffixed
                else -> description?.text = bodyText
            }
            // formatElapsedTime renders seconds as MM:SS or H:MM:SS, e.g. 3725 seconds becomes
            // 1:02:05.
            videoDuration?.text = DateUtils.formatElapsedTime(item.duration.seconds)
            optionsButton?.visibility = if (item.isLiveStream) View.GONE else View.VISIBLE
            val liveInfo = item.getLiveInfo()

            // Live items hide duration and progress; the badge is marked live for STARTED or
            // DISCONNECTED, where its label is cleared, while any other status replaces the
            // description set above with the live description.
            if (liveInfo != null) {
                // Live
                videoDuration?.visibility = View.GONE
                progressBar?.visibility = View.INVISIBLE
                liveBadgeView?.visibility = View.VISIBLE
                liveBadgeView?.setLive(liveInfo.status in setOf(VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.DISCONNECTED))
                when (liveInfo.status) {
                    VHXVideoInfo.LiveStatus.STARTED,
                    VHXVideoInfo.LiveStatus.DISCONNECTED -> liveBadgeView?.setLabel(null)
                    else -> description?.text = liveInfo.description
                }
            } else {
                // VOD
                liveBadgeView?.visibility = View.GONE
                videoDuration?.visibility = View.VISIBLE
                // Progress shows only once something has been watched: a value of 40 sets the bar
                // to 40 and shows it, while 0 hides it; INVISIBLE keeps the bar's layout space.
                val percentViewed = item.playState.getPercentageViewed()
                if (percentViewed > 0) {
                    progressBar?.progress = percentViewed
                    progressBar?.visibility = View.VISIBLE
                } else {
                    progressBar?.visibility = View.INVISIBLE
                }
            }

            // Rebuilt on each video bind so that its callbacks emit Download for the current
            // video; onDownloadBtnClick hands the resolved status to it.
            actionHandler = buildDownloadClickListener(item)
        }

        // Options dialog
        val options = when {
            // Branch order matters: purchases are decided first, then items inside a purchased
            // bundle, then logged-out users, so a logged-out user in an owned bundle with a
            // non-live item still gets noWatchList rather than onlyShare.
            item is Purchase -> {
                if (item.isExpired()) ItemOptionsDialog.onlyRemove else ItemOptionsDialog.none
            }
            parentPurchaseId != null -> {
                val isLiveStream = (item as? Video)?.isLiveStream == true
                if (PurchaseManager.hasAccess(parentPurchaseId) && !isLiveStream) {
                    ItemOptionsDialog.noWatchList
                } else {
                    ItemOptionsDialog.onlyShare
                }
            }
            VHXApplication.preferences.isLoggedIn.not() -> ItemOptionsDialog.onlyShare
            item is Video -> if (item.isLiveStream) {
                ItemOptionsDialog.noDownload
            } else {
                ItemOptionsDialog.all
            }
            else -> ItemOptionsDialog.noDownload
        }.filterNot {
            // Kids builds drop the Share option from whichever set was chosen above.
            Branded.madeForKids && it == ItemOptionsDialog.Option.Share
        }
        // The button is hidden only when no option is left; a non-empty list leaves the visibility
        // set in the type branches unchanged.
        if (options.isEmpty()) optionsButton?.isVisible = false

        val threshold = TimeUnit.SECONDS.toMillis(1)
        // The one-second threshold and the chosen options are handed to the click listener
        // together with this holder.
        optionsButton?.setOnClickListener(VHXListItemHolderOptionsClick(optionsButton, threshold, this, item, options))

        // Description max lines
        val maxLines = when (Device.getType()) {
            Device.Type.TABLET -> itemView.resources.getInteger(R.integer.tablet_collection_item_description_max_lines)
            else -> itemView.resources.getInteger(R.integer.phone_collection_item_description_max_lines)
        }
        // Posting defers the check until the title has been laid out, so lineCount reflects
        // wrapping; e.g. with a limit of 3, a two-line title leaves the description 2 lines.
        title?.post {
            description?.maxLines = if ((title?.lineCount ?: 0) > 1) maxLines - 1 else maxLines
        }

        // Divider
        itemDivider?.visibility = if (isLastItem) View.GONE else View.VISIBLE

        // OnClick item
        val threshold2 = TimeUnit.SECONDS.toMillis(1)
        // The row click uses the same one-second threshold and passes this holder and the bound
        // item.
        itemView.setOnClickListener(VHXListItemHolderItemClick(itemView, threshold2, this, item))
    }

    // DOWNLOAD

    private fun buildDownloadClickListener(videoInfo: Video): DownloadActionHandler {
        // Build a listener for the download button state
        return DownloadActionHandler.Builder().build(
                { onItemActionCallback?.invoke(ItemAction.Download(videoInfo)) },
                null,
                null,
                null,
                { onItemActionCallback?.invoke(ItemAction.Download(videoInfo)) }
        )
    }

    /**
     * Disposes any earlier status lookup so only the latest click resolves; the status is read on
     * the IO scheduler and passed on the main thread to the handler built in bind, while errors
     * are only logged.
     */
    internal fun onDownloadBtnClick(video: Video) {
        downloadDisposable?.dispose()
        downloadDisposable = video.getAsyncDownloadStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ status ->
                    actionHandler?.resolveAction(itemView.context, video.id, status)
                }, { error ->
                    debugLog("[DOWNLOAD] - Error solving status for video ${video.id}", error)
                })
    }

    // API

    internal fun toggleWatchlist(vhxListItem: Item) {
        // onMyList records whether the item was on the list when the toggle began and starts as
        // true for the remove path; the message and error strings are chosen alongside it before
        // the request runs.
        var onMyList = true
        var messageStringRes = R.string.general_my_list_removed_message_text
        var errorRes = R.string.general_actions_my_list_remove_error
        var completable = with(VimeoOTTApiClient.getBrandedProductApiClient().myListManager) {
            if (this.isOnMyList(vhxListItem)) {
                this.removeFromWatchlist(vhxListItem, parentCollectionId, screen)
            } else {
                onMyList = false
                messageStringRes = R.string.general_my_list_added_message_text
                errorRes = R.string.general_actions_my_list_add_error
                this.addToWatchlist(vhxListItem, parentCollectionId, screen)
            }
        }
        // toSingle emits the value supplied by VHXListItemHolderMyListAdded once the add or remove
        // completes, and that value is forwarded in ItemAction.MyList; the subscription joins
        // compositeDisposable, so a rebind before completion cancels both the toast and the
        // callback.
        completable.toSingle(VHXListItemHolderMyListAdded(onMyList))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onSuccess = {
                            ToastHelper.showToast(itemView.context, messageStringRes)
                            onItemActionCallback?.invoke(ItemAction.MyList(vhxListItem, it))
                        },
                        onError = { ToastHelper.showToast(itemView.context, errorRes) }
                ).also { compositeDisposable.add(it) }
    }

}
