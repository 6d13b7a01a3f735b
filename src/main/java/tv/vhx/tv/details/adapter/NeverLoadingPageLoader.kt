/*
 * Page loader whose Single never emits or fails, so every requested page stays pending.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.Row

import io.reactivex.Single

import tv.vhx.api.models.ItemListPage

internal object NeverLoadingPageLoader: (Int) -> Single<ItemListPage<out Row>> {
    override fun invoke(page: Int): Single<ItemListPage<out Row>> {
        return Single.never()
    }
}
