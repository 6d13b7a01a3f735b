/*
 * Builds cards at tv_card_width with the fixed thumbnail ratio and the branded focus color. It
 * binds each row entry by type: an Item with the watching-progress flag and purchase id, ViewAll
 * as the View All card, and anything else as an empty card, such as ItemArrayAdapter's Unit
 * placeholder.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.util.Branded

/**
 * Shows an [Item] as a [ListItemCardView], or the "View All" card for [ViewAll].
 */
class CardPresenter(
    val setupLongClick: Boolean = false,
    val showVimeoPlusBadge: Boolean = false,
    val showWatchingProgress: Boolean = true,
    val isCircular: Boolean = false,
    val showTags: Boolean = false,
    thumbnailType: ThumbnailType = ThumbnailType.DEFAULT,
    val ratio: ThumbnailType = thumbnailType,
    val purchaseId: Long? = null,
) : Presenter() {

    /** The item that stands for the "View All" card at the end of a row. */
    object ViewAll

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ListItemCardView(parent.context)
        cardView.cardWidth = parent.resources.getDimensionPixelSize(R.dimen.tv_card_width)
        // The ratio is set once per created view, so every card from this presenter shares it.
        cardView.thumbnailType = ratio
        cardView.setCardBackgroundColors(ContextCompat.getColor(parent.context, R.color.dark_background), Branded.focusColor)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val cardView = viewHolder.view as ListItemCardView
        when (item) {
            is Item -> cardView.bind(item, showProgress = showWatchingProgress, purchaseId = purchaseId)
            is ViewAll -> cardView.bindViewAll()
            else -> cardView.bindEmpty()
        }
    }

    /**
     * Clearing on unbind stops a recycled card from showing the previous entry's content.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ListItemCardView).clear()
    }
}
