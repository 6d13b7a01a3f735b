/*
 * Binds one browse cell, in either a featured or a regular row layout, to a collection, purchase
 * or video, or to a placeholder when there is no item. bind records the row, sizes a regular cell
 * from the parent collection's thumbnail type and loads the image, then picks bindCollection,
 * bindPurchase or bindVideo from the item's runtime type. Videos that carry live info go on to
 * setupLiveInfo, which sets the badge and the buttons. Each view is found once and may be absent
 * from a layout, so every step skips missing views. The my-list click subscriptions made while
 * binding are held in disposables, which clear() empties along with the shared visible state.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.RxView
import com.valrebex.player.vhx.model.VHXVideoInfo.LiveStatus
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.getFullTakeoverThumbnail
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.squareThumbnailOrBlank
import tv.vhx.api.models.item.verticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.formattedCount
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDurationSuffixed
import tv.vhx.api.models.video.parentName
import tv.vhx.api.models.video.playstate.percentageViewed
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView
import tv.vhx.util.ui.theme.ThemeManager

/**
 * isFeaturedCell is fixed at construction and picks between the featured rules and the regular row
 * rules in init and in every bind step.
 */
class BrowseItemHolder(
    itemView: View,
    private val isFeaturedCell: Boolean,
    @Suppress("MemberVisibilityCanPrivate") internal var onActionListener: BrowseAdapter.OnActionListener? = null
) : RecyclerView.ViewHolder(itemView) {

    companion object {
        const val FEATURED_ROW_INDEX = 0
    }

    /**
     * Holds the my-list click subscriptions made in setupMyListButton; clear() disposes them but
     * leaves the container usable for the next bind.
     */
    val disposables = CompositeDisposable()

    /**
     * Each lookup returns null when the inflated layout has no view with that id, which is why
     * every later use goes through a safe call.
     */
    private val title: TextView? = itemView.findViewById(R.id.browse_cell_title)
    private val subtitle: TextView? = itemView.findViewById(R.id.browse_cell_subtitle)
    private val thumb: AspectRatioImageView? = itemView.findViewById(R.id.browse_cell_thumbnail)
    private val fullTakeover: ImageView? = itemView.findViewById(R.id.full_takeover)
    private val duration: TextView? = itemView.findViewById(R.id.browse_cell_duration)
    private val description: TextView? = itemView.findViewById(R.id.browse_cell_description)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.browse_cell_continue_progress)
    private val lock: View? = itemView.findViewById(R.id.lock_overlay)
    private val scheduleEventButton: View? = itemView.findViewById(R.id.schedule_event_button)
    private val watchNowButton: TextView? = itemView.findViewById(R.id.watch_now_button)
    private val trailerButton: View? = itemView.findViewById(R.id.watch_trailer_button)
    private val addToMyList: TextView? = itemView.findViewById(R.id.my_list_button)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)
    /**
     * Stays -1 until bind stores the row index; it becomes part of the thumbnail's transition
     * name.
     */
    internal var rowPosition: Int = -1

    init {
        if (isFeaturedCell) {
            // On tablets the featured thumbnail's aspect ratio is worked out from its height, on
            // phones from its width.
            if (Device.type == Device.Type.TABLET) {
                thumb?.aspectRatioConstraintBase = AspectRatioImageView.AspectRatioConstraintBase.HEIGHT
            } else {
                thumb?.aspectRatioConstraintBase = AspectRatioImageView.AspectRatioConstraintBase.WIDTH
            }
        } else {
            // Only regular cells shrink the live badge label, to 12sp.
            liveBadgeView?.labelTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }

        // Both click handlers get a value of 1000 ms, one second converted, together with this
        // holder and the cell view.
        itemView.setOnClickListener(BrowseItemHolderCellClick(itemView, TimeUnit.SECONDS.toMillis(1), this, itemView))

        // Only layouts that contain the watch-now button get this handler.
        itemView.findViewById<View>(R.id.watch_now_button)?.let { buttonView ->
            buttonView.setOnClickListener(BrowseItemHolderWatchNowClick(buttonView, TimeUnit.SECONDS.toMillis(1), this, itemView))
        }
    }

    /**
     * True only for tablets held in portrait; the bind methods then hide the description in all
     * cases.
     */
    private fun isTabletOnPortrait() = (Device.type == Device.Type.TABLET) && (Device.orientation == Configuration.ORIENTATION_PORTRAIT)

    private fun bindPurchase(purchase: Purchase) {
        duration?.visibility = View.INVISIBLE
        val subtitleText: CharSequence = purchase.formattedCount
        subtitle?.text = subtitleText
        // A blank subtitle is removed only on tablets; on a phone, a blank count leaves the
        // subtitle VISIBLE with empty text.
        subtitle?.visibility = if (subtitleText.isBlank() && Device.type == Device.Type.TABLET) {
            View.GONE
        } else {
            View.VISIBLE
        }
        description?.text = purchase.descriptionPlainText
        description?.visibility = if (description?.text.isNullOrBlank() || isTabletOnPortrait()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        // Purchases never show the my-list button, unlike collections and videos.
        addToMyList?.isVisible = false
        watchNowButton?.let { buttonView ->
            buttonView.isVisible = true
            buttonView.setText(R.string.browse_featured_watch_now_button)
        }
        liveBadgeView?.isVisible = false
        scheduleEventButton?.isVisible = false
        trailerButton?.let { trailerButton ->
            val trailerId = purchase.trailerId?.takeIf { it > 0 }
            if (trailerId == null) {
                trailerButton.visibility = View.GONE
            } else {
                trailerButton.visibility = View.VISIBLE
                trailerButton.setOnClickListener(BrowseItemHolderPurchaseTrailerClick(trailerButton, TimeUnit.SECONDS.toMillis(1), trailerId, this, purchase))
            }
        }
    }

    private fun bindCollection(collection: Collection) {
        duration?.visibility = View.INVISIBLE
        val subtitleText: CharSequence = collection.formattedCount
        subtitle?.text = subtitleText
        subtitle?.visibility = if (subtitleText.isBlank() && Device.type == Device.Type.TABLET) {
            View.GONE
        } else {
            View.VISIBLE
        }
        description?.text = collection.descriptionPlainText
        description?.visibility = if (description?.text.isNullOrBlank() || isTabletOnPortrait()) {
            View.GONE
        } else {
            View.VISIBLE
        }

        trailerButton?.let { trailerButton ->
            val trailerId = collection.embedded?.trailer?.id ?: 0L
            if (trailerId > 0) {
                trailerButton.visibility = View.VISIBLE
                trailerButton.setOnClickListener(BrowseItemHolderCollectionTrailerClick(trailerButton, TimeUnit.SECONDS.toMillis(1), trailerId, this, collection))
            } else {
                trailerButton.visibility = View.GONE
            }
        }

        watchNowButton?.let { buttonView ->
            buttonView.isVisible = true
            buttonView.setText(R.string.browse_featured_watch_now_button)
        }

        // Collections are sent to the my-list manager with no parent collection id.
        setupMyListButton(collection, null)

        liveBadgeView?.isVisible = false
        scheduleEventButton?.isVisible = false
    }

    private fun bindVideo(video: Video, parentCollectionId: Long?, isContinueWatching: Boolean) {
        // Subtitle choice: continue-watching cells show the parent name and regular cells the full
        // description. Featured cells show the short description on a phone when it is not blank,
        // otherwise the suffixed duration for a non-live video, and for a live stream the live
        // description only once it has ended.
        subtitle?.let {
            it.text = when {
                isContinueWatching -> video.parentName
                !isFeaturedCell -> video.description
                else -> {
                    val briefDescription = video.shortDescription
                    when {
                        Device.type == Device.Type.PHONE &&
                                !briefDescription.isNullOrBlank() -> video.shortDescription
                        !video.isLiveStream -> video.formattedDurationSuffixed
                        else -> {
                            val videoLiveInfo = video.getLiveInfo()
                            if (videoLiveInfo?.status == LiveStatus.ENDED) {
                                video.getLiveInfo()?.description
                            } else {
                                null
                            }
                        }
                    }
                }
            }
            // Only featured cells collapse an empty subtitle; regular cells keep it visible.
            it.visibility = if (isFeaturedCell && it.text.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        description?.also {
            it.text = video.shortDescription
            it.visibility = if (it.text.isNullOrBlank() || isTabletOnPortrait()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
        // Videos never show the trailer button.
        trailerButton?.visibility = View.GONE
        setupMyListButton(video, parentCollectionId)

        // With live info, setupLiveInfo hides duration and progress and sets the badge and
        // buttons; without it the cell is a plain video.
        val liveInfo = video.getLiveInfo()
        if (liveInfo != null) {
            setupLiveInfo(video, liveInfo)
        } else {
            scheduleEventButton?.isVisible = false
            liveBadgeView?.isVisible = false

            watchNowButton?.let { buttonView ->
                buttonView.isVisible = true
                buttonView.setText(R.string.browse_featured_watch_now_button)
            }

            duration?.apply {
                // formatElapsedTime gives H:MM:SS or MM:SS, so 3725 seconds shows as 1:02:05.
                text = DateUtils.formatElapsedTime(video.duration.seconds)
                visibility = View.VISIBLE
            }
            progressBar?.apply {
                // Progress is always set, but the bar only shows for continue-watching cells;
                // INVISIBLE keeps its space in the layout.
                progress = video.playState.percentageViewed
                visibility = if (isContinueWatching) {
                    View.VISIBLE
                } else {
                    View.INVISIBLE
                }
            }
        }
    }

    private fun setupMyListButton(item: Item, parentCollectionId: Long?) {
        val myListManager = VimeoOTTApiClient.getBrandedProductApiClient().myListManager
        addToMyList?.let { addToMyList ->
            addToMyList.visibility = if (VHXApplication.preferences.isLoggedIn()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            addToMyList.isSelected = myListManager.isOnMyList(item)

            // Each tap flips the selected state at once, then taps are debounced by 500 ms (half
            // of SECOND_IN_MILLIS). Three taps within 400 ms therefore send one request, 500 ms
            // after the last tap.
            disposables.add(RxView.clicks(addToMyList)
                // shown at once; an error puts it back (BrowseItemHolderMyListError)
                .doOnNext { addToMyList.isSelected = !addToMyList.isSelected }
                .debounce(DateUtils.SECOND_IN_MILLIS / 2, TimeUnit.MILLISECONDS)
                .flatMapSingle {
                    // The request direction comes from the manager's current state, not from the
                    // button's selected flag.
                    val isOnMyList = myListManager.isOnMyList(item)
                    val completable: Completable = if (isOnMyList) {
                        myListManager.removeFromWatchlist(item, parentCollectionId, Screen.BROWSE)
                    } else {
                        myListManager.addToWatchlist(item, parentCollectionId, Screen.BROWSE)
                    }
                    // When the completable finishes, the single emits the state from before the
                    // request, which the toast handler receives.
                    completable.toSingle(BrowseItemHolderMyListAdded(isOnMyList))
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(BrowseItemHolderMyListError(addToMyList))
                // a failed request ends the clicks' stream: listen to the clicks again
                .retry()
                .subscribeBy(
                    onNext = BrowseItemHolderMyListToast(addToMyList)
                )
            )
        }
    }

    private fun setupLiveInfo(video: Video, liveInfo: LiveInfo) {
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE

        // Clearing the label first keeps a label from an earlier bind from staying on a recycled
        // cell.
        liveBadgeView?.setLabel(null)
        liveBadgeView?.isVisible = true
        // Only STARTED and DISCONNECTED show the badge as live; any other status shows it as not
        // live.
        liveBadgeView?.setLive(setOf(LiveStatus.STARTED, LiveStatus.DISCONNECTED).contains(liveInfo.status))

        // Regular cells get only the badge; the buttons are set only in featured cells.
        if (isFeaturedCell) {
            when (liveInfo.status) {
                LiveStatus.STARTED, LiveStatus.DISCONNECTED -> {
                    watchNowButton?.isVisible = true
                    watchNowButton?.setText(R.string.browse_featured_watch_live_button)
                    scheduleEventButton?.isVisible = false
                }
                LiveStatus.ENDED -> {
                    liveBadgeView?.setLabel(liveBadgeView.context?.getString(R.string.video_player_live_event_ended_text))
                    scheduleEventButton?.isVisible = false
                    watchNowButton?.isVisible = true
                    watchNowButton?.setText(R.string.browse_featured_watch_now_button)
                }
                else -> {
                    liveBadgeView?.setLabel(liveInfo.description)
                    watchNowButton?.isVisible = false
                    scheduleEventButton?.isVisible = true
                    scheduleEventButton?.let { buttonView ->
                        buttonView.setOnClickListener(BrowseItemHolderScheduleEventClick(buttonView, TimeUnit.SECONDS.toMillis(1), video, liveInfo))
                    }
                }
            }
        }
    }

    /**
     * A null item only sets a placeholder image; title, subtitle and buttons keep whatever they
     * held before.
     */
    fun bind(item: Item?, rowIndex: Int, parentCollection: Collection?, browseItemWidth: Int, isContinueWatching: Boolean) {
        rowPosition = rowIndex

        // parentCollection may be null; the extension then supplies the default thumbnail type.
        val thumbnailType = parentCollection.getThumbnailTypeOrDefault()
        if (!isFeaturedCell) {
            // Width is the base width times the type's modifier, rounded; for example 300 and 1.5
            // give 450.
            itemView.layoutParams.width = (browseItemWidth * thumbnailType.cellWidthModifier).roundToInt()
            thumb?.aspectRatio = thumbnailType.aspectRatio
        }

        if (item != null) {
            title?.text = item.name
            lock?.visibility = if (item.isLocked) View.VISIBLE else View.GONE
            // Transition names are set only past row 0, as id_row_position; item 42 in row 3 gets
            // 42_row_3.
            if (rowIndex > 0) {
                thumb?.let { ViewCompat.setTransitionName(it, "${item.id}_row_$rowPosition") }
            }

            // A takeover thumbnail is used only when this layout has the takeover view.
            val fullTakeoverThumb = item.getFullTakeoverThumbnail().takeIf { fullTakeover != null }
            if (isFeaturedCell && fullTakeoverThumb != null) {
                fullTakeover?.loadImage(fullTakeoverThumb, R.drawable.black_placeholder)
                fullTakeover?.isVisible = true
            } else {
                if (isFeaturedCell) {
                    // A featured cell without a takeover image uses the medium thumbnail and hides
                    // the takeover view.
                    thumb?.loadImage(item.thumbnail?.medium, R.drawable.black_placeholder)
                    fullTakeover?.isVisible = false
                } else {
                    when (thumbnailType) {
                        ThumbnailType.VERTICAL -> thumb?.loadImage(item.verticalThumbnailOrBlank)
                        ThumbnailType.SQUARE -> thumb?.loadImage(item.squareThumbnailOrBlank)
                        else -> thumb?.loadImage(item.listThumbnailOrBlank)
                    }
                }
            }

            // Item types other than these three get only the title, lock and thumbnail set above.
            when (item) {
                is Collection ->
                    bindCollection(item)

                is Purchase ->
                    bindPurchase(item)

                is Video ->
                    bindVideo(item, parentCollection?.id, isContinueWatching)
            }
        } else {
            // Regular cells take the theme's placeholder and featured cells a black one.
            thumb?.setImageResource(
                if (!isFeaturedCell) {
                    ThemeManager.getPlaceholderDrawable(thumb.context)
                } else {
                    R.drawable.black_placeholder
                }
            )
        }
    }

    /**
     * Resets the image, title and overlays and disposes the my-list subscriptions; description and
     * buttons are left for the next bind to set.
     */
    fun clear() {
        thumb?.setImageDrawable(null)
        title?.text = ""

        lock?.isVisible = false
        subtitle?.isInvisible = true
        liveBadgeView?.isVisible = false
        duration?.isInvisible = true
        progressBar?.isInvisible = true

        disposables.clear()
    }
}
