/*
 * Shows one collection in a RecyclerView. loadCollection reads the collection id and an optional
 * season id from the arguments; it reuses the collection already held when the ids match, and
 * otherwise fetches it through the API client and shows it on the main thread. show builds a
 * CollectionAdapter inside a grid of two columns for a category on a tablet and one column
 * otherwise. Taps on the adapter come back to onCollectionAction, which opens a video, purchase,
 * collection or trailer page, the access gate or the no-network overlay. Pending fetches are held
 * in disposables and cleared with the view.
 */
package tv.vhx.collection

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.collections.CollectionActionType
import tv.vhx.ui.collections.CollectionAdapter
import tv.vhx.util.Device
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.video.VideoDetailFragment

/**
 * A collection's page: its details and buttons, then its items (a series' items by season), extras last.
 */
class CollectionDetailsFragment : NoNetworkOverlayBaseFragment() {

    companion object {
        const val COLLECTION_DETAILS_FRAGMENT_TAG = "tv.vhx.collection.CollectionDetailsFragment"
        private const val COLLECTION_ID_EXTRA = "CollectionDetails.collectionId"
        private const val CANONICAL_COLLECTION_ID_EXTRA = "CollectionDetails.canonicalCollectionId"

        /**
         * Handing over a loaded collection lets loadCollection show it at once instead of fetching
         * it, because its id matches the argument.
         */
        fun newInstance(collection: Collection) = newInstance(collection.id).also { it.collection = collection }

        /** [canonicalCollectionId]: the season of a series to show first. */
        fun newInstance(collectionId: Long, canonicalCollectionId: Long? = null) = CollectionDetailsFragment().apply {
            // The season extra is put only when one is given, so its absence means no preferred
            // season.
            arguments = Bundle().apply {
                putLong(COLLECTION_ID_EXTRA, collectionId)
                canonicalCollectionId?.let { putLong(CANONICAL_COLLECTION_ID_EXTRA, it) }
            }
        }
    }

    override val screen = Screen.COLLECTION_DETAIL
    /**
     * Null when the fragment has no arguments; with arguments but no id, getLong returns 0.
     */
    override val screenCollectionId get() = arguments?.getLong(COLLECTION_ID_EXTRA)

    /**
     * Set by show from either the passed-in or the fetched collection; the private setter keeps
     * outside code from changing it.
     */
    var collection: Collection? = null
        private set

    /**
     * show uses this for both the adapter's mode and the tablet column count, so it is read only
     * after collection has been set.
     */
    val isCategoryFragment: Boolean
        get() = collection?.type == CollectionType.CATEGORY

    var adapter: CollectionAdapter? = null
        private set

    private var recyclerView: RecyclerView? = null
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, R.layout.fragment_collection_details, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.collection_details_list)
        // The arguments from newInstance drive the first load; without arguments nothing is shown.
        arguments?.let { loadCollection(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops any pending fetch so its result is not shown in a destroyed view. clear, unlike
        // dispose, leaves the container usable if the view is created again.
        disposables.clear()
        recyclerView = null
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        // Loads again with the same arguments; after a failed fetch there is no matching
        // collection held, so this fetches once more.
        arguments?.let { loadCollection(it) }
    }

    /** Shows the collection the arguments name (those of [newInstance]). */
    fun loadCollection(args: Bundle) {
        // Keeping args makes a later retry or a recreated view load this same collection.
        arguments = args
        val collectionId = args.getLong(COLLECTION_ID_EXTRA)
        // -1 stands for a missing season, so only ids of 0 or more are passed on; an absent extra
        // gives null.
        val selectedSeasonId = args.getLong(CANONICAL_COLLECTION_ID_EXTRA, -1L).takeIf { it >= 0 }
        // The held collection is reused only when its id matches; any other id is fetched anew.
        val known = collection?.takeIf { it.id == collectionId }
        if (known != null) {
            show(known, selectedSeasonId)
            return
        }
        // Cancels an earlier fetch so an older, slower response cannot overwrite this one.
        disposables.clear()
        VimeoOTTApiClient.product(BrandedManager.brandedProduct)
            .collection(collectionId)
            .get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { show(it, selectedSeasonId) },
                onError = { showNoNetworkOverlay() }
            )
            .addTo(disposables)
    }

    private fun show(collection: Collection, selectedSeasonId: Long?) {
        this.collection = collection
        // The collection is stored before the view check, so a result that arrives while there is
        // no view is still reused by the next load with the same id.
        val list = recyclerView ?: return
        val product = BrandedManager.brandedProduct
        val collectionAdapter = CollectionAdapter(product, collection, isCategoryFragment, selectedSeasonId)
        collectionAdapter.onCollectionActionListener = ::onCollectionAction
        // For example, a category on a tablet gets 2 columns, while a series on a tablet, or
        // anything on a phone, gets 1.
        val columns = if (isCategoryFragment && Device.type == Device.Type.TABLET) 2 else 1
        list.layoutManager = GridLayoutManager(list.context, columns).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // The adapter decides how many of the columns the row at each position spans.
                override fun getSpanSize(position: Int) = collectionAdapter.getSpanSize(position, columns)
            }
        }
        list.adapter = collectionAdapter
        adapter = collectionAdapter
    }

    private fun onCollectionAction(action: CollectionActionType) {
        // Actions that arrive while there is no home activity are dropped.
        val home = homeActivity ?: return
        when (action) {
            is CollectionActionType.SelectedItem -> when (val item = action.item) {
                is Video -> home.navigateToFragment(
                    VideoDetailFragment.newInstance(item.id, collectionId = action.parentId, onFullscreen = action.onFullscreen),
                    VideoDetailFragment.TAG
                )
                is Purchase -> home.navigateToFragment(TvodDetailsFragment.newInstance(item.id), TvodDetailsFragment.TVOD_DETAILS_FRAGMENT_TAG)
                is Collection -> home.navigateToFragment(newInstance(item), item.id.toString())
            }
            is CollectionActionType.WatchTrailer -> home.navigateToFragment(
                VideoDetailFragment.newInstanceForTrailer(action.trailerId), action.trailerId.toString()
            )
            // Sends the customer to the access gate when the collection asks for a permission they
            // lack.
            CollectionActionType.PermissionRequired -> home.launchAccessGate()
            CollectionActionType.NetworkError -> showNoNetworkOverlay()
            else -> {}
        }
    }
}
