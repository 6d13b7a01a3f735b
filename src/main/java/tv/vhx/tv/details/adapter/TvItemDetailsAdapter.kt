package tv.vhx.tv.details.adapter

import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.tv.details.ItemDetailsOverviewRow
import tv.vhx.tv.utils.PagedTypedArrayAdapter

/**
 * Adapter that handles Item detail (either Collection or Video), with a Collection item needing
 * paging and a ListRow and a Video without paging
 *
 * This class's responsibility is adding the detailsOverviewRow at position 0 and fetching
 * paged data when needed.
 *
 * See [TvCollectionDetailAdapter], [TvVideoDetailAdapter].
**/
open class TvItemDetailsAdapter(
    item: Item,
    presenterSelector: PresenterSelector,
    insidePurchase: Boolean
) : PagedTypedArrayAdapter<Row>(
    false,
    VimeoOTTApiClient.settings.collectionsPageSize,
    presenterSelector
), BaseOnItemViewSelectedListener<Row> {

    val detailsOverviewRow = ItemDetailsOverviewRow(item, insidePurchase)

    init {
        setPresenterSelector(presenterSelector)
        // The overview row takes position 0 before any paged rows are added.
        addItemDetailsOverviewRow(detailsOverviewRow)
    }

    override val placeHolder: Row get() {
        // This adapter has no placeholder row, so reading this always throws.
        throw Exception("Should not have placeholder for ${this.javaClass.name}")
    }

    private fun addItemDetailsOverviewRow(item: Any) {
        super.add(0, item)
    }

    /**
     * Selection events are ignored here. Subclasses can override this to react.
     */
    override fun onItemSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {}
}
