/*
 * The Lists screen shows three tabs in one recycler view, swapping its adapter per tab: My List
 * comes from the watchlist, downloads from the offline content store, purchases from a paged list
 * whose sources report network state. showTab is the one path into a tab: it cancels the previous
 * tab's load, hides the message, and shows a signed-out text instead of content when not logged
 * in. Empty or failed loads show a text message over the list. Tapping an item opens its detail
 * screen through the home activity.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.nameOrEmpty
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.extension.inflate
import tv.vhx.extension.lazyBind
import tv.vhx.lists.offline.OfflineVideoAdapter
import tv.vhx.lists.tvod.PurchaseDataSource
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.NetworkState
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.video.VideoDetailFragment

/**
 * The Lists tab: the customer's My List, downloads and purchases, one tab each.
 */
class ListsFragment : BaseFragment(), AuthenticationObserver {

    /**
     * Tab positions; they must match the order the tabs are added in onViewCreated.
     */
    companion object {
        const val MY_LIST_TAB = 0
        const val DOWNLOADS_TAB = 1
        const val PURCHASES_TAB = 2
    }

    /**
     * Looked up again after the view is recreated, and null while there is no view.
     */
    private val tabBar by lazyBind<TabLayout>(R.id.lists_tab_bar)
    private val recyclerView by lazyBind<RecyclerView>(R.id.lists_recycler)
    private val message by lazyBind<TextView>(R.id.lists_message)

    /**
     * Holds the current tab's loads; cleared on each tab switch and when the view is destroyed, so
     * a late result never lands in another tab.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept across view recreation, so the tab chosen before is selected again when the view
     * returns.
     */
    private var selectedTab = MY_LIST_TAB

    /**
     * Adapters live as long as the fragment and are reattached to each new recycler view.
     */
    private val myListAdapter = ItemAdapter { item -> open(item) }

    private val offlineVideoAdapter: OfflineVideoAdapter = OfflineVideoAdapter(object : OfflineVideoAdapter.ActionListener {
        override fun onItemSelected(view: View, position: Int, videoId: Long) {
            homeActivity?.navigateToFragment(VideoDetailFragment.newInstance(videoId), videoId.toString())
        }

        override fun deleteItem(position: Int, videoId: Long) {
            // Removes the row, then rechecks the count so removing the last download shows the
            // empty text.
            offlineVideoAdapter.removeItem(position)
            showMessageIfEmpty(offlineVideoAdapter.itemCount, R.string.lists_downloads_empty_text)
        }
    })

    /**
     * Written by the purchase data sources; observed below to show the empty message once a load
     * finishes.
     */
    private val purchasesNetworkState = MutableLiveData<NetworkState>()
    private val purchaseSources = PurchaseDataSource.Factory(purchasesNetworkState)
    private val purchaseAdapter = PurchaseAdapter { item -> open(item) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_lists, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        tabBar?.run {
            listOf(R.string.lists_my_list_tab, R.string.lists_downloads_tab, R.string.lists_purchases_tab)
                .forEach { addTab(newTab().setText(it)) }
            // Selected before the listener is added, so no showTab runs from here; the call at the
            // end of onViewCreated loads the tab instead.
            getTabAt(selectedTab)?.select()
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
                override fun onTabUnselected(tab: TabLayout.Tab) {}
                // Reselecting the current tab reloads it.
                override fun onTabReselected(tab: TabLayout.Tab) = showTab(tab.position)
            })
        }
        // A new paged list is built for each view and observed with the view's lifecycle.
        LivePagedListBuilder(purchaseSources, VimeoOTTApiClient.settings.collectionsPageSize).build()
            .observe(viewLifecycleOwner) { purchases -> purchaseAdapter.submitList(purchases) }
        purchasesNetworkState.observe(viewLifecycleOwner) {
            // Only LOADED on the purchases tab triggers the check; for example a loaded empty
            // result shows the empty purchases text.
            if (selectedTab == PURCHASES_TAB && it == NetworkState.LOADED) {
                showMessageIfEmpty(purchaseAdapter.itemCount, R.string.lists_purchases_empty_text)
            }
        }
        showTab(selectedTab)
    }

    override fun onDestroyView() {
        // Pending loads and purchase sources are dropped before the view goes away.
        disposables.clear()
        purchaseSources.dispose()
        super.onDestroyView()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Ignored while there is no view; the tab reloads at the end of the next onViewCreated.
        if (view != null) {
            showTab(selectedTab)
        }
    }

    private fun showTab(position: Int) {
        selectedTab = position
        // clear, unlike dispose, leaves the container usable for this tab's load.
        disposables.clear()
        message?.visibility = View.GONE
        // A null adapter empties the list under the signed-out message.
        if (!VHXApplication.preferences.isLoggedIn) {
            recyclerView?.adapter = null
            showMessage(R.string.lists_signed_out_text)
            return
        }
        when (position) {
            MY_LIST_TAB -> {
                recyclerView?.adapter = myListAdapter
                // Fetches one page of the watchlist, sized by collectionsPageSize; an error shows
                // the connection message, success fills the rows or shows the empty text.
                VimeoOTTApiClient.getBrandedProductApiClient().productRemoteAPIClient
                    .getWatchlist(VimeoOTTApiClient.settings.collectionsPageSize)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { showMessage(R.string.general_errors_connection_issue_message_error) },
                        onSuccess = { page ->
                            myListAdapter.items = page.items
                            showMessageIfEmpty(page.items.size, R.string.lists_my_list_empty_text)
                        }
                    )
                    .addTo(disposables)
            }
            DOWNLOADS_TAB -> {
                recyclerView?.adapter = offlineVideoAdapter
                // A failed read shows the same text as an empty downloads list.
                VimeoOTTApiClient.offlineContentApi.allVideos
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { showMessage(R.string.lists_downloads_empty_text) },
                        onSuccess = { videos ->
                            offlineVideoAdapter.setItems(videos)
                            showMessageIfEmpty(videos.size, R.string.lists_downloads_empty_text)
                        }
                    )
                    .addTo(disposables)
            }
            PURCHASES_TAB -> {
                recyclerView?.adapter = purchaseAdapter
                // Reloads purchases through the factory; the empty check is left to the
                // network-state observer.
                purchaseSources.invalidateSources()
            }
        }
    }

    private fun showMessageIfEmpty(count: Int, textRes: Int) {
        // Hides the message when there are rows, so an old empty text never stays over a filled
        // list.
        if (count == 0) showMessage(textRes) else message?.visibility = View.GONE
    }

    private fun showMessage(textRes: Int) {
        message?.setText(textRes)
        message?.visibility = View.VISIBLE
    }

    private fun open(item: Item) {
        // Items of any other type are ignored: the return skips navigation.
        val fragment = when (item) {
            is Video -> VideoDetailFragment.newInstance(item.id)
            is Collection -> CollectionDetailsFragment.newInstance(item.id)
            is Purchase -> TvodDetailsFragment.newInstance(item.id)
            else -> return
        }
        homeActivity?.navigateToFragment(fragment, item.id.toString())
    }

    private class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val thumbnail = view.findViewById<ImageView>(R.id.lists_item_thumbnail)
        /**
         * !! fails at once if the cell has no title; the thumbnail lookup is not asserted.
         */
        private val title = view.findViewById<TextView>(R.id.lists_item_title)!!

        fun bind(item: Item, onSelected: (Item) -> Unit) {
            title.text = item.nameOrEmpty
            ImageHelper.load(thumbnail, item.listThumbnailOrBlank)
            // The listener is set on every bind, so a recycled holder opens its current item.
            itemView.setOnClickListener { onSelected(item) }
        }
    }

    private class ItemAdapter(private val onSelected: (Item) -> Unit) : RecyclerView.Adapter<ItemHolder>() {
        var items: List<Item> = emptyList()
            set(value) {
                field = value
                // Any new list rebinds every row, with no diffing.
                notifyDataSetChanged()
            }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemHolder(parent.inflate(R.layout.lists_item_cell))

        override fun onBindViewHolder(holder: ItemHolder, position: Int) = holder.bind(items[position], onSelected)
    }

    private class PurchaseAdapter(private val onSelected: (Item) -> Unit) :
        PagedListAdapter<Listable, ItemHolder>(object : DiffUtil.ItemCallback<Listable>() {
            /**
             * Rows match by identity, or, when both wrap items, by item id; EmptyState matches
             * only itself.
             */
            override fun areItemsTheSame(old: Listable, new: Listable) =
                old === new || old is Listable.Item && new is Listable.Item && old.item.id == new.item.id
            /**
             * Item rows compare their wrapped items with equals.
             */
            override fun areContentsTheSame(old: Listable, new: Listable) = old == new
        }) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemHolder(parent.inflate(R.layout.lists_item_cell))

        // EmptyState rows and null placeholders bind nothing.
        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            (getItem(position) as? Listable.Item)?.let { holder.bind(it.item, onSelected) }
        }
    }
}
