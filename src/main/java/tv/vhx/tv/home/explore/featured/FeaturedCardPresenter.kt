/*
 * Builds one wide ListItemCardView per holder, sized and coloured once when the holder is created.
 * Binding fills it from an Item, or leaves it empty for anything else. The card is cleared when
 * unbound.
 */
package tv.vhx.tv.home.explore.featured

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.tv.presenter.ListItemCardView
import tv.vhx.util.Branded

/**
 * Shows the items of a featured collection as wide cards.
 */
class FeaturedCardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val cardView = ListItemCardView(parent.context)
        cardView.cardWidth = parent.resources.getDimensionPixelSize(R.dimen.tv_featured_card_width)
        cardView.thumbnailType = ThumbnailType.DEFAULT
        // Passes the dark background colour and the brand's focus colour to the card.
        cardView.setCardBackgroundColors(ContextCompat.getColor(parent.context, R.color.dark_background), Branded.focusColor)
        return ViewHolder(cardView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val cardView = viewHolder.view as ListItemCardView
        // Items show progress and pass no purchase id; a null or non-Item entry binds an empty
        // card.
        if (item is Item) cardView.bind(item, showProgress = true, purchaseId = null) else cardView.bindEmpty()
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ListItemCardView).clear()
    }
}
