/*
 * Fetches a collection's child collections as seasons and lists them, reporting each outcome
 * through one callback that takes a SeasonObserver value. requestItems subscribes to the paged
 * item stream. A page whose Collection items differ from the current list replaces items and emits
 * SeasonsLoaded, a stream that ends with the list still empty emits SeasonsLoaded with the empty
 * list, and an error emits NetworkError. Tapping a cell records the selected position and emits
 * Selected, and subscriptions are cleared when the adapter leaves its RecyclerView.
 */
package tv.vhx.collection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.util.Device

class CollectionSeasonAdapter(
    private val product: Product,
    private val collection: Collection,
    private var selectedSeason: Int,
) : RecyclerView.Adapter<CollectionSeasonAdapter.SeasonsHolder>() {

    private var seasonObserver: ((SeasonObserver) -> Unit)? = null
    private var disposables = CompositeDisposable()
    val items = mutableListOf<Collection>()

    fun setSeasonObserver(seasonObserver: (SeasonObserver) -> Unit) {
        this.seasonObserver = seasonObserver
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonsHolder {
        val inflater = LayoutInflater.from(parent.context)

        return SeasonsHolder(inflater.inflate(R.layout.seasons_cell, parent, false)).apply {
            itemView.setOnClickListener {
                // On mobile the cell ignores taps for one second after a tap, so a double tap does
                // not emit Selected twice.
                if (Device.isMobile()) {
                    itemView.isClickable = false
                    itemView.postDelayed({
                        itemView.isClickable = true
                    }, TimeUnit.SECONDS.toMillis(1))
                }

                // itemPosition is the position from the holder's last bind, not one looked up from
                // the adapter.
                selectedSeason = itemPosition
                seasonObserver?.invoke(SeasonObserver.Selected(itemPosition, items))
            }
        }
    }

    override fun onBindViewHolder(holder: SeasonsHolder, position: Int) {
        // The last row hides its divider; with three seasons only position 2 gets last as true.
        holder.bind(items[position].name, position, position == selectedSeason, position == items.size - 1)
    }

    override fun getItemCount() = items.size

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // clear disposes current requests but keeps the container usable, so a later requestItems
        // can subscribe again.
        disposables.clear()
    }

    fun requestItems() {
        disposables.add(
            VimeoOTTApiClient.product(product).collection(collection).items()
                .observeOn(AndroidSchedulers.mainThread())
                .filter { page -> page.items.isNotEmpty() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        seasonObserver?.invoke(SeasonObserver.NetworkError)
                    },
                    onComplete = {
                        if (items.isEmpty()) {
                            // Reached only when no page supplied any collection, so callers still
                            // learn that the list is empty.
                            seasonObserver?.invoke(SeasonObserver.SeasonsLoaded(seasons = items))
                        }
                    },
                    onNext = { page ->
                        val newItems = page.items.filterIsInstance<Collection>()
                        if (items != newItems) {
                            // Reached only when the page's seasons differ element by element from
                            // the current ones; the callback then receives items itself, not a
                            // copy.
                            items.clear()
                            items.addAll(newItems)
                            seasonObserver?.invoke(SeasonObserver.SeasonsLoaded(seasons = items))
                        }
                    }
                )
        )
    }

    sealed class SeasonObserver {
        class Selected constructor(val index: Int, val seasons: List<Collection>) : SeasonObserver()
        object NetworkError : SeasonObserver()
        class SeasonsLoaded constructor(val seasons: List<Collection>) : SeasonObserver()
    }

    class SeasonsHolder(itemView: View) : BaseHolder(itemView) {
        internal var itemPosition = 0

        private val title = itemView.findViewById<View>(R.id.seasons_title) as TextView
        private val icon: View = itemView.findViewById(R.id.seasons_icon)
        private val line: View = itemView.findViewById(R.id.seasons_line)

        fun bind(text: String, position: Int, selected: Boolean, last: Boolean) {
            title.text = text
            icon.isVisible = selected

            // Reset on each bind because holders are reused, and a holder last bound as the final
            // row would otherwise keep its line hidden.
            line.isGone = false
            if (last) {
                line.isGone = true
            }

            this.itemPosition = position
        }
    }
}
