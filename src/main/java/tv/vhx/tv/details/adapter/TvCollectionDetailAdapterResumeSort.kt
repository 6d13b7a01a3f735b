/*
 * Sorts a page's videos by play-state timestamp, newest first, and returns only the sorted list
 * without the paging fields.
 */
package tv.vhx.tv.details.adapter

import io.reactivex.functions.Function

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.video.Video

internal object TvCollectionDetailAdapterResumeSort : Function<ItemListPage<Video>, List<Video>> {
    override fun apply(t: ItemListPage<Video>): List<Video> = t.items.sortedWith(
        ContinueWatchingComparator<Video>()
    )
}
