/*
 * A TV card thumbnail that inflates its own layout to fill its parent, loads an item's image
 * through Glide and lays a lock, a live badge, a duration label and a watch-progress bar over it.
 * A recycled view is reset with clear, which hides every overlay and resets the image, and then
 * filled with bind. bind never hides the duration or progress views, so without a prior clear,
 * stale overlays stay visible. The thumbnail type sets both the aspect ratio and which thumbnail
 * URL is loaded, while the cross-fade transitions and placeholder are shared through the companion
 * object.
 */
package tv.vhx.tv.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition
import com.bumptech.glide.request.transition.TransitionFactory
import com.valrebex.player.vhx.model.VHXVideoInfo
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDuration
import tv.vhx.api.models.video.playstate.getPercentageViewed
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.imaging.GlideApp
import tv.vhx.util.ui.AspectRatioImageView
import tv.vhx.VHXApplication
import tv.vhx.util.ui.theme.ThemeManager

internal class ListItemThumbnailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * This init block precedes the view properties because Kotlin runs initializers in declaration
     * order, and the findViewById calls below need the inflated children.
     */
    init {
        View.inflate(context, R.layout.view_vhx_list_item_thumbnail, this)

        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
    }

    private val defaultWidth = context.resources.getDimensionPixelSize(R.dimen.tv_card_width)

    private val thumbnailImageView = findViewById<AspectRatioImageView>(R.id.item_thumb)
    private val liveBadgeView = findViewById<LiveBadgeView>(R.id.live_badge_view)
    private val progressBar = findViewById<ProgressBar>(R.id.item_progress)
    private val itemDuration = findViewById<TextView>(R.id.item_duration)
    private val lockView = findViewById<View>(R.id.lock)

    fun setImageDrawable(drawable: Drawable?) {
        thumbnailImageView.setImageDrawable(drawable)
    }

    fun clear(thumbDrawable: Drawable? = null, thumbnailType: ThumbnailType = ThumbnailType.DEFAULT) {
        // Overlays are made INVISIBLE rather than GONE, so they keep their layout space.
        lockView.visibility = View.INVISIBLE
        liveBadgeView.visibility = View.INVISIBLE
        progressBar.visibility = View.INVISIBLE
        itemDuration.visibility = View.INVISIBLE
        thumbnailImageView.aspectRatio = thumbnailType.aspectRatio
        // let returns Unit when a drawable is given, so the ic_grid fallback is set only when
        // thumbDrawable is null.
        thumbDrawable?.let { thumbnailImageView.setImageDrawable(it) } ?: thumbnailImageView.setImageResource(R.drawable.ic_grid)
    }

    fun bind(item: Item, thumbnailType: ThumbnailType, showProgress: Boolean = false, forceCrossFade: Boolean = true, purchaseId: Long?) {

        thumbnailImageView.aspectRatio = thumbnailType.aspectRatio

        // VERTICAL and SQUARE load their own thumbnails, and every other type, DEFAULT included,
        // loads the list thumbnail.
        val url = when (thumbnailType) {
            ThumbnailType.VERTICAL -> item.getVerticalThumbnailOrBlank()
            ThumbnailType.SQUARE -> item.getSquareThumbnailOrBlank()
            else -> item.getListThumbnailOrBlank()
        }

        val context = thumbnailImageView.context
        // Using the application context ties the Glide request to the app's lifecycle rather than
        // to the hosting screen.
        val loadImageRequest = GlideApp.with(context.applicationContext)
            .load(url)
            .placeholder(defaultPlaceholder)

        // The custom factory always returns CROSS_FADE_TRANSITION, ignoring the data source, so
        // the fade also plays for images served from the memory cache. The withCrossFade path uses
        // Glide's factory, which skips the animation for memory-cache hits.
        if (forceCrossFade) {
            loadImageRequest.transition(DrawableTransitionOptions.with(TransitionFactory<Drawable> { _, _ -> CROSS_FADE_TRANSITION }))
        } else {
            loadImageRequest.transition(DrawableTransitionOptions.withCrossFade(CROSS_FADE_FACTORY))
        }

        // Glide cancels any earlier request on this ImageView, so rebinding replaces the pending
        // image. For the lock below, purchaseId 5 without access shows the lock even on an
        // unlocked item, a null purchaseId shows it only if item.isLocked, and purchaseId 5 with
        // access hides it.
        loadImageRequest.into(thumbnailImageView)

        // With a purchase id the lock depends on access to that purchase, otherwise on the item itself
        lockView.visibility = if (purchaseId?.let { PurchaseManager.hasAccess(it) } != true &&
                (purchaseId != null || item.isLocked)) View.VISIBLE else View.INVISIBLE

        when {
            // The live check comes first because live streams are also Videos. They get the badge,
            // lit only once the status is STARTED, and no duration or progress.
            item is Video && item.isLiveStream() -> {
                liveBadgeView.visibility = View.VISIBLE
                val liveInfo = item.getLiveInfo()
                liveBadgeView.isLive = liveInfo?.status == VHXVideoInfo.LiveStatus.STARTED
            }
            item is Video -> {
                liveBadgeView.visibility = View.INVISIBLE
                val duration = item.formattedDuration
                // Duration is shown only on DEFAULT cards. A null or blank duration leaves the
                // label as clear left it.
                if (thumbnailType == ThumbnailType.DEFAULT) {
                    if (!duration.isNullOrBlank()) {
                        itemDuration.text = duration
                        if (itemDuration.visibility != View.VISIBLE) {
                            itemDuration.visibility = View.VISIBLE
                        }
                    }
                }
                val progress = item.playState.getPercentageViewed()

                // A progress of 0 keeps the bar hidden, while 35 sets the bar to 35 and shows it.
                if (showProgress && progress > 0) {
                    progressBar.progress = progress
                    progressBar.visibility = View.VISIBLE
                }
            }
        }
    }


    companion object {
        /**
         * Duration in milliseconds, shared by both transition paths.
         */
        private const val CROSS_FADE_DURATION = 200

        private val CROSS_FADE_FACTORY = DrawableCrossFadeFactory.Builder(CROSS_FADE_DURATION).setCrossFadeEnabled(true).build()
        /**
         * With the false flag, the previous drawable is not faded out, so the new image fades in
         * over it.
         */
        internal val CROSS_FADE_TRANSITION = DrawableCrossFadeTransition(CROSS_FADE_DURATION, false)
        /**
         * Resolved from the current theme on first use and then reused by every instance.
         */
        private val defaultPlaceholder: Int by lazy { ThemeManager.getPlaceholderDrawable(VHXApplication.context) }
    }
}
