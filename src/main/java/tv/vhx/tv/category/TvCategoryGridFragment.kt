package tv.vhx.tv.category

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.vhx.EspressoIdlingResource
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.utils.ItemArrayAdapter
import tv.vhx.tv.utils.TvCustomTopPaddingGridPresenter
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.util.download.manager.productApiClient

/**
 * Fragment for displaying a grid of items, based on the VerticalGridSupportFragment.
 *
 * This fragment is meant to be displayed inside a TvCategoryFragment.
 * It relies on the data contained in the TvCategoryViewModel, shared
 * with TvCategoryFragment (its parent.)
 */
class TvCategoryGridFragment: VerticalGridSupportFragment() {

    // region Companion

    companion object {
        private const val DEFAULT_NUM_COLUMNS = 4
        private const val CUSTOM_NUM_COLUMNS = 5
    }

    // endregion

    // region Properties

    // View Model

    private val accessViewModel: AccessViewModel by activityViewModels()
    private lateinit var model: TvCategoryViewModel

    // endregion

    // region Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Grab the current TvCategoryViewModel

        val fragment = parentFragment as? TvCategoryFragment ?: throw Exception("The parent fragment must be a ${TvCategoryFragment::class.java.name}")
        // The view model is scoped to the parent, so both fragments share one instance.
        model = ViewModelProviders.of(fragment).get(TvCategoryViewModel::class.java)

        // Prepare the entrance transition

        if (savedInstanceState == null) {
            // The transition is only prepared on a fresh creation, not when state is restored.
            prepareEntranceTransition()
        }

        // Setup the VerticalGridSupportFragment

        setupFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Update UI upon receiving a collection

        model.item.observe(viewLifecycleOwner, Observer {
            it?.let { collection -> setupCollectionUi(collection) }
        })

        // Update adapter upon receiving new data

        EspressoIdlingResource.increment()
        model.gridAdapter.observe(viewLifecycleOwner, Observer {
            adapter = it
            it.registerObserver(object: ObjectAdapter.DataObserver() {
                override fun onChanged() {

                    // Start transition

                    startEntranceTransition()
                    // Unregister after the first change, so each adapter starts the entrance
                    // transition only once.
                    it.unregisterObserver(this)
                }
            })
            EspressoIdlingResource.decrement()
        })
        
        // Refresh items upon subscription status change

        accessViewModel.subscriptionStatusLiveData.observe(viewLifecycleOwner, Observer {
            // Rebind every item so subscription-dependent state redraws. This does nothing before
            // an adapter is set.
            adapter?.also { it.notifyItemRangeChanged(0, it.size()) }
        })
    }

    private fun setupFragment() {

        // Setup grid presenter with custom top padding and column number

        gridPresenter = TvCustomTopPaddingGridPresenter().apply {

            // Set number of columns based on the content type.

            numberOfColumns = when (ThumbnailType.Converter().fromString(arguments?.getString(TvCategoryFragment.THUMBNAIL_TYPE))) {
                // Only DEFAULT thumbnails use 4 columns; every other type uses 5.
                ThumbnailType.DEFAULT -> DEFAULT_NUM_COLUMNS
                else -> CUSTOM_NUM_COLUMNS
            }
        }

        // Set listener that redirects an item click to its corresponding fragment.

        onItemViewClickedListener = itemClickListener

        setOnItemViewSelectedListener(OnItemViewSelectedListener { _, item, _, _ ->

            // Return if we don't or won't have the item

            if (item !is Item) {
                return@OnItemViewSelectedListener
            }

            // Load next page of thumbnails

            (adapter as? ItemArrayAdapter)?.apply {
                val columns =  gridPresenter.numberOfColumns
                val index = items.indexOf(item)
                val row = index / columns
                val totalRows = adapter.size() / columns

                // Prefetch once the selection is within two grids' worth of rows (columns * 2) of
                // the end. With 4 columns and 40 items, totalRows is 10; selecting index 8 gives
                // row 2, and 10 - 2 = 8 <= 8 triggers a fetch. Integer division drops a partial
                // last row.
                if (totalRows - row <= columns * 2) {
                    model.fetchNextPage()
                }
            }

            // In the My List category (id -2), drop items that are no longer on My List

            model.item.value?.let { category ->
                if (category.id == -2L && !productApiClient.myListManager.isOnMyList(item)) {
                    // Removal is posted instead of done inside the selection callback, so the
                    // adapter isn't changed mid-dispatch. Once the view is gone, view is null and
                    // nothing is removed.
                    view?.postDelayed({ model.gridAdapter.value?.remove(item) }, 500L)
                }
            }
        })
    }

    // region Item Clicked Listeners

    private val itemClickListener = object : DefaultItemViewClickedListener {

        override fun getActivity(): TvHomeActivity? {
            return this@TvCategoryGridFragment.activity as? TvHomeActivity
        }

        // rowId is ignored; the parent is always the displayed category.
        override fun getParent(rowId: Long): Item? {
            return  model.item.value
        }
    }

    // endregion

    // endregion

    // region Configuration

    private fun setupCollectionUi(item: Item) {

        // Set title

        title = item.name

        // Set subtitle

        val numberOfItems = when(item) {
            is Collection -> {
                // Files are excluded from the count.
                item.itemsCount - item.filesCount
            }
            is Purchase -> {
                item.videosCount
            }
            else -> {
                model.gridAdapter.value?.totalItems ?: adapter.size()
            }
        }

        // Zero takes the plural label.
        val itemsLabel = if (numberOfItems != 1) {
            getString(R.string.general_item_detail_item_plural_text)
        } else {
            getString(R.string.general_item_detail_item_text)
        }
        val subtitle = "$numberOfItems $itemsLabel"
        titleView?.apply { findViewById<TextView>(R.id.subtitle_text)?.text = subtitle }
    }

    // endregion
}
