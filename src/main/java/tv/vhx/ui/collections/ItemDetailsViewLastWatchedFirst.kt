/*
 * Returns a page's videos as a new list sorted by play-state timestamp, newest first.
 */
package tv.vhx.ui.collections

import io.reactivex.functions.Function
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.video.Video

/**
 * Transformer that sorts [Video]s by last watched timestamp, most recent first.
 */
internal object ItemDetailsViewLastWatchedFirst : Function<ItemListPage<Video>, List<Video>> {

    override fun apply(itemListPage: ItemListPage<Video>): List<Video> {
        return itemListPage.items
            .sortedWith(object : Comparator<Video> {
                // Negating both timestamps turns ascending compareValues into descending order:
                // timestamps 5 and 9 compare as -5 and -9, so the video at 9 comes first. Ties
                // keep page order because sortedWith is stable.
                override fun compare(first: Video, second: Video): Int = compareValues(
                    -first.playState.timestamp,
                    -second.playState.timestamp
                )
            })
    }
}
