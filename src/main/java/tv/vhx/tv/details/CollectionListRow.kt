package tv.vhx.tv.details

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter

import tv.vhx.api.models.collection.Collection

/**
 * T lets callers get the row's adapter back as its concrete type through getTypedAdapter.
 */
class CollectionListRow<T : ObjectAdapter> : ListRow {

    val collection: Collection

    /**
     * Constructor for [ListRow].  You must provide an adapter to specify how item views are created
     * and bound.
     *
     * @param collection Collection shown by this row.
     * @param adapter ObjectAdapter for the row (cards).
     */
    constructor(collection: Collection, adapter: T) : super(adapter) {
        this.collection = collection
    }

    /**
     * Constructor for [ListRow].  You must provide an adapter to specify how item views are created
     * and bound, you must also provide a [HeaderItem] so that header rendering can occur.
     *
     * @param collection Collection shown by this row; its id is used as the row id.
     * @param header HeaderItem for this row.
     * @param adapter ObjectAdapter for the row (cards).
     */
    constructor(collection: Collection, header: HeaderItem, adapter: T) : super(collection.id, header, adapter) {
        // The row id passed to ListRow is the collection id.
        this.collection = collection
    }

    fun getTypedAdapter(): T {
        // This cast is unchecked because T is erased. A wrong adapter type does not fail here; it
        // fails where the caller uses the result as T.
        return adapter as T
    }
}
