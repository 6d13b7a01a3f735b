package tv.vhx.ui.collections

import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.branded.getBrandedProductApiClient

/**
 * Expander that resolves a leading [Collection] into its non-empty item lists; any other list is emitted as is.
 */
internal object ItemDetailsViewCollectionItems : Function<List<Item>, Publisher<out List<Item>>> {

    override fun apply(items: List<Item>): Publisher<out List<Item>> {
        // Only the first element decides. A list that starts with a Collection is replaced by that
        // collection's items, even if more elements follow.
        val item = items.firstOrNull()
        return if (item is Collection) {
            // Empty pages are skipped, and distinct() drops any list equal to one already emitted,
            // not only the last one.
            VimeoOTTApiClient.getBrandedProductApiClient()
                .collection(item)
                .items()
                .map { it.items }
                .filter { it.isNotEmpty() }
                .distinct()
        } else {
            // An empty input also lands here and is emitted unchanged.
            Flowable.just(items)
        }
    }
}
