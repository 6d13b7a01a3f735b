/*
 * Turns one page of a parent's items into Leanback rows and updates option state on the shared
 * TvCollectionDetailAdapter that the page source exposes. If the page holds no Collection, it
 * builds a video row and an "Extra" files row. Otherwise each child collection becomes its own
 * row. The video row adapter gets a data source that goes back through this mapper for later
 * pages. On the first page of collections, an observer on the first child with non-file items
 * drives the watching options.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow

import io.reactivex.functions.Function

import kotlin.math.max

import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.tv.details.CollectionListRow
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tv.utils.TypedArrayAdapter

/**
 * Function that maps ItemListPage<Item> to ItemListPage<ListRow>
 * The list of items is parsed and separated into 2 if show videos: One for videos, (if they exists)
 * and another for the "Extra" files.
 *
 * On the first page this also creates a TvCollectionDetailAdapterFirstRowObserver
 * to co-op watching options, which is applied to the first collection in the page that has videos.
 *
 * ContinueWatching has to be updated prior. See [TvCollectionDetailAdapterPageSource]
**/
internal class CollectionPageMapper(
    private val loader: TvCollectionDetailAdapterPageSource,
    private val firstPage: Boolean
) : TvCollectionPageSourceInner(loader), Function<ItemListPage<Item>, ItemListPage<ListRow>> {
    override fun apply(t: ItemListPage<Item>): ItemListPage<ListRow> {
        // Capacity is at least 2 so that the video row and the extras row fit even when the page
        // is small.
        val result = ArrayList<ListRow>(max(t.items.size, 2))
        var maybeCollectionToObserve: CollectionListRow<*>? = null
        val collectionAdapter = loader.adapter

        // An empty page has no Collection, so it also takes the videos branch.
        collectionAdapter.hasVideosRow = t.items.none { it is Collection }
        if (collectionAdapter.hasVideosRow == true) {
            collectionAdapter.hasVideosRow = true

            val videos = t.items.filterIsInstance<Video>()
            if (videos.isNotEmpty()) {
                val headerItem = HeaderItem(VHXApplication.getString(tv.vhx.R.string.general_item_detail_video_plural_text))

                // This adapter is stored on collectionAdapter below, so the detail screen keeps
                // one video row for the whole parent.
                val adapter = ItemArrayAdapter(collectionAdapter.item, true, collectionAdapter.cardPresenter, VimeoOTTApiClient.settings.collectionsPageSize)
                adapter.setItems(videos)
                // The count comes from the page's total, not from this page's size, so the row can
                // keep paging.
                adapter.totalItems = t.total
                // The wrapped source gets the previous data source, this mapper and this first
                // page of videos, so later pages for this row go through it.
                adapter.dataSource = (
                    TvCollectionDetailAdapterVideoRowSource(adapter.dataSource, this, videos, t)
                )
                collectionAdapter.videoRowAdapter = adapter

                // A negative startWatchingTargetVideoId means no target is set yet. Only then is
                // the first video on the page chosen, so a later page never replaces an earlier
                // choice.
                if (collectionAdapter.item is Collection && collectionAdapter.startWatchingTargetVideoId < 0 && videos.isNotEmpty()) {
                    val video = videos.first()
                    collectionAdapter.startWatchingTargetVideoId = video.id
                    collectionAdapter.setupWatchingOption(false)
                } else {
                    collectionAdapter.setupOptions()
                }

                result.add(ListRow(headerItem, collectionAdapter.videoRowAdapter))
            } else {
                // The options are set up even when the page has no videos, so the screen still
                // gets them.
                collectionAdapter.setupOptions()
            }

            val extras = t.items.filterIsInstance<ExtraFile>()
            if (extras.isNotEmpty()) {
                val headerItem = HeaderItem(VHXApplication.getString(
                    tv.vhx.R.string.item_details_extra_header_text)
                )
                // Extras use their own non-circular presenter tied to the purchase, apart from the
                // video row's cardPresenter.
                val adapter = TypedArrayAdapter<ExtraFile>(CardPresenter(
                    isCircular = false,
                    purchaseId = collectionAdapter.purchaseId
                ))
                adapter.addAll(0, extras)
                result.add(ListRow(headerItem, adapter))
            }

        } else {
            // Only this branch sets the adapter's totalItems; the videos branch sets the total on
            // the row adapter instead.
            collectionAdapter.totalItems = t.total

            // Only Collection items become rows here; any other item type on the page is dropped.
            val newItems = t.items.filterIsInstance<Collection>().map { with(collectionAdapter) { it.toCollectionListRow() } }
            if (firstPage) {
                // A child qualifies only if it has at least one item that is not a file. For
                // example, itemsCount 5 with filesCount 5 gives 0 and is skipped.
                maybeCollectionToObserve = newItems.find {
                    (it.collection.itemsCount - it.collection.filesCount) > 0
                }
                if (maybeCollectionToObserve != null) {
                    ((maybeCollectionToObserve).getTypedAdapter() as ItemArrayAdapter)
                        .registerObserver(TvCollectionDetailAdapterFirstRowObserver(maybeCollectionToObserve, this))
                } else {
                    // No child has playable items, so the options are set up right away because no
                    // observer will run.
                    collectionAdapter.setupOptions()
                }
            }

            result.addAll(newItems)
        }

        // Count and total are copied from the input page, so paging stays in line while the rows
        // take the place of the items.
        return ItemListPage(
            t.count, t.total, null, result
        )
    }
}
