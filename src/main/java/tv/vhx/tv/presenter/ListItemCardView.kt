/*
 * Leanback card that shows an Item as a thumbnail with a title, a subtitle and, for extra files, a
 * format tag. It can also show a "view all" tile or an empty placeholder. The thumbnail is sized
 * from cardWidth and thumbnailType, and both must be set before any bind or clear call.
 * setCardBackgroundColors stores a normal and a selected background and text colour pair, and
 * setSelected swaps between the two whenever focus selection changes.
 */
package tv.vhx.tv.presenter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView
import kotlin.math.roundToInt
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDurationSuffixed
import tv.vhx.api.models.video.parentName
import tv.vhx.extension.debugLog
import tv.vhx.tv.utils.ListItemThumbnailView
import tv.vhx.util.ui.theme.ThemeManager

class ListItemCardView : BaseCardView {

    // Drawables to be lazy loaded: we don't necessarily need to call [ContextCompat.getDrawable] unless we're using the drawable
    companion object {
        /**
         * Loaded once on first use from the application context and shared by every card.
         */
        val placeholderDrawable: Drawable? by lazy { ContextCompat.getDrawable(VHXApplication.context, ThemeManager.getPlaceholderDrawable(VHXApplication.context)) }
        val viewAllDrawable: Drawable? by lazy { ContextCompat.getDrawable(VHXApplication.context, R.drawable.ic_grid) }
    }

    private val thumbnailView: ListItemThumbnailView
    private val fileFormatTextView: TextView
    private val titleTextView: TextView
    private val viewMoreTextView: TextView
    private val subtitleTextView: TextView
    private val cardContent: View

    /**
     * Stays null until setCardBackgroundColors runs. While null, updateCardBackgroundColor sets
     * the content background to null.
     */
    private var defaultBackgroundColorDrawable: ColorDrawable? = null
    private var selectedBackgroundColorDrawable: ColorDrawable? = null

    private var defaultTextColors: ColorStateList? = null
    private var selectedTextColors: ColorStateList? = null

    /**
     * Pixel width of the thumbnail. At its default of 0, the thumbnail gets zero width and zero
     * height.
     */
    var cardWidth: Int = 0
    /**
     * Read by bind, bindViewAll and every clear variant. Accessing it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var thumbnailType: ThumbnailType

    /**
     * Inflates the overlay layout into this card and makes it focusable for D-pad navigation. The
     * card's own background is transparent, so only cardContent's drawable shows.
     */
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.view_tv_list_item_card_overlay, this)

        isFocusable = true
        isFocusableInTouchMode = true

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent))

        thumbnailView = findViewById<View>(R.id.card_thumb) as ListItemThumbnailView
        fileFormatTextView = findViewById<View>(R.id.card_file_format) as TextView
        titleTextView = findViewById<View>(R.id.card_title) as TextView
        viewMoreTextView = findViewById<View>(R.id.card_view_more_text) as TextView
        subtitleTextView = findViewById<View>(R.id.card_description) as TextView
        cardContent = findViewById(R.id.card_content)
    }

    /**
     * Same setup as the single-argument constructor. A change to either constructor must be
     * mirrored in the other.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(getContext(), R.layout.view_tv_list_item_card_overlay, this)

        isFocusable = true
        isFocusableInTouchMode = true

        setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent))

        thumbnailView = findViewById<View>(R.id.card_thumb) as ListItemThumbnailView
        fileFormatTextView = findViewById<View>(R.id.card_file_format) as TextView
        titleTextView = findViewById<View>(R.id.card_title) as TextView
        viewMoreTextView = findViewById<View>(R.id.card_view_more_text) as TextView
        subtitleTextView = findViewById<View>(R.id.card_description) as TextView
        cardContent = findViewById<View>(R.id.card_content)
    }

    /**
     * Re-applies the colour pair that matches the new selection state.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateCardBackgroundColor()
    }

    private fun updateCardBackgroundColor() {
        // Any exception thrown here is caught and only logged, so it does not reach the caller of
        // setSelected.
        try {
            val colors = if (isSelected) {
                selectedBackgroundColorDrawable to selectedTextColors
            } else {
                defaultBackgroundColorDrawable to defaultTextColors
            }
            val drawable = colors.first
            val color = colors.second

            cardContent.background = drawable

            // Text colours are only applied once set. Before setCardBackgroundColors, the text
            // keeps the colours from the layout.
            if (color != null) {
                titleTextView.setTextColor(color)
                subtitleTextView.setTextColor(color)
                viewMoreTextView.setTextColor(color)
            }
        } catch (ex: Exception) {
            debugLog("Error updating card background color", ex)
        }
    }

    /**
     * The format tag is made INVISIBLE rather than GONE, so the card layout keeps its space.
     */
    private fun clear(thumbDrawable: Drawable?) {
        titleTextView.text = null
        subtitleTextView.text = null
        fileFormatTextView.text = null

        fileFormatTextView.visibility = View.INVISIBLE

        thumbnailView.clear(thumbDrawable, thumbnailType)
    }

    /**
     * Bind to item.
     * @param listItem Item to bind to.
     * @param showParent For videos, allow subtitle to be the parent of the video (e.g. show series name for an episode/special)
     * @param showProgress Show progress overlay, if available. Will show overlay if `true` and item has progress.
     * @param purchaseId ID of purchase this item was obtained from (if any).
     */
    fun bind(
        listItem: Item,
        showParent: Boolean = false,
        showProgress: Boolean = true,
        forceCrossFade: Boolean = false,
        purchaseId: Long?,
    ) {
        // Set size before fetching images so we use correct size
        thumbnailView.layoutParams.width = cardWidth
        // Height is width divided by aspect ratio, rounded. For example, with an aspectRatio of
        // 1.5, a 300 px card gets a 200 px thumbnail.
        thumbnailView.layoutParams.height =
            (cardWidth.toFloat() / thumbnailType.aspectRatio).roundToInt()

        thumbnailView.bind(listItem, thumbnailType, showProgress, forceCrossFade, purchaseId)

        titleTextView.text = listItem.name

        // Hides the label that bindViewAll shows, for when a recycled "view all" card is reused
        // for a real item.
        if (viewMoreTextView.visibility == View.VISIBLE) {
            viewMoreTextView.visibility = View.INVISIBLE
        }

        // Item subtypes not matched below keep the subtitle and format-tag visibility left by the
        // card's previous binding.
        when (listItem) {
            is Collection -> {
                fileFormatTextView.visibility = View.INVISIBLE

                subtitleTextView.text = listItem.formattedCount
            }

            is Video -> {
                fileFormatTextView.visibility = View.INVISIBLE

                // A live stream takes precedence over showParent. If its liveInfo is null, the
                // subtitle is cleared. Otherwise the suffixed duration is used, falling back to
                // the plain formatted duration.
                subtitleTextView.text = when {
                    listItem.isLiveStream -> listItem.liveInfo?.description
                    showParent -> listItem.parentName
                    else -> listItem.formattedDurationSuffixed ?: listItem.duration.formatted
                }
            }

            is Purchase -> {
                fileFormatTextView.visibility = View.INVISIBLE

                subtitleTextView.text = ""
            }

            is ExtraFile -> {
                // The tag text is set in every case but is only made visible when there is no list
                // thumbnail. Otherwise its visibility is left as the previous binding set it.
                if (listItem.listThumbnailOrBlank.isBlank()) {
                    fileFormatTextView.visibility = View.VISIBLE
                }

                // For example, a format of "pdf" becomes ".pdf".
                fileFormatTextView.text = ".${listItem.format}"
                subtitleTextView.text = listItem.description
            }
        }
    }

    /**
     * Clears the card with the grid icon and then shows the label. The thumbnail is sized with the
     * same formula as bind, but only after it has been cleared.
     */
    fun bindViewAll() {
        clear(viewAllDrawable)

        viewMoreTextView.visibility = View.VISIBLE

        thumbnailView.layoutParams.width = cardWidth
        thumbnailView.layoutParams.height =
            (cardWidth.toFloat() / thumbnailType.aspectRatio).roundToInt()
    }

    /**
     * Shows the theme's placeholder drawable in place of a thumbnail.
     */
    fun bindEmpty() {
        clear(placeholderDrawable)
    }

    /**
     * Clears the card with no thumbnail drawable at all.
     */
    fun clear() {
        clear(null)
    }

    /**
     * Each text colour is derived by ThemeManager from its own background colour. The update is
     * applied immediately, so the card reflects its current selection state without waiting for
     * the next selection change.
     */
    fun setCardBackgroundColors(defaultColor: Int, @ColorInt selectedColor: Int) {
        defaultBackgroundColorDrawable = ColorDrawable(defaultColor)
        selectedBackgroundColorDrawable = ColorDrawable(selectedColor)

        defaultTextColors = ColorStateList.valueOf(ThemeManager.getTextColor(defaultColor))
        selectedTextColors = ColorStateList.valueOf(ThemeManager.getTextColor(selectedColor))
        updateCardBackgroundColor()
    }
}
