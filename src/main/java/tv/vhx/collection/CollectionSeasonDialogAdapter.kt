/*
 * Shows the seasons in a dialog's list through an ArrayAdapter, reusing CollectionSeasonAdapter's
 * holder creation, binding and item count instead of ArrayAdapter's own list.
 */
package tv.vhx.collection

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import tv.vhx.R
import tv.vhx.api.models.collection.Collection

class CollectionSeasonDialogAdapter constructor(
    context: Context,
    private val collectionSeasonAdapter: CollectionSeasonAdapter,
) : ArrayAdapter<Collection>(context, R.layout.seasons_cell) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var currentView = convertView
        if (currentView == null) {
            // A new view gets its holder stored as the tag, so a recycled convertView is rebound
            // through the same holder.
            val viewHolder = collectionSeasonAdapter.createViewHolder(parent, getItemViewType(position))
            currentView = viewHolder.itemView
            currentView.tag = viewHolder
        }

        val viewHolder = currentView.tag as? CollectionSeasonAdapter.SeasonsHolder
        viewHolder?.let {
            collectionSeasonAdapter.onBindViewHolder(viewHolder, position)
        }

        return currentView
    }

    override fun getCount() = collectionSeasonAdapter.itemCount
}
