/*
 * Base for page loaders that are both a function from page number to a Single item page and
 * Parcelable; the default invoke throws, so each subclass must override it.
 */
package tv.vhx.tv.data

import android.os.Parcelable

import io.reactivex.Single

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.util.download.manager.Exceptions

abstract class PagedDataSource : (Int) -> Single<ItemListPage<Item>>, Parcelable {

    override operator fun invoke(page: Int): Single<ItemListPage<Item>> {
        throw Exceptions.InvalidStateException("This methods need to be Overriden")
    }

}
