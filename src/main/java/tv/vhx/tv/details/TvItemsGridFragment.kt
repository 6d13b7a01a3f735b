/*
 * Shows a paged vertical grid of cards on TV, fed by a PagedDataSource passed in the fragment
 * arguments. newInstance packs the title, the source and optional ids into the bundle.
 * onViewCreated reads them back and builds a PagedTypedArrayAdapter whose page requests are
 * wrapped with retry(3). It holds the leanback entrance transition until the first data arrives or
 * a load ends empty. Selecting a card near the end requests the next page, and screen analytics
 * are sent on resume and when the fragment is unhidden.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.data.PagedDataSource
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.utils.PagedTypedArrayAdapter
import tv.vhx.tv.utils.TvCustomTopPaddingGridPresenter
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.util.NetworkState

class TvItemsGridFragment : VerticalGridSupportFragment() {

     private val accessViewModel by activityViewModels<AccessViewModel>()

     override fun onCreate(savedInstanceState: Bundle?) {
          super.onCreate(savedInstanceState)
          // The entrance transition is prepared only on a fresh creation; after a state restore
          // none is prepared.
          if (savedInstanceState == null) {
               prepareEntranceTransition()
          }
          setupFragment()
     }

     override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
          super.onViewCreated(view, savedInstanceState)
          title = requireArguments().getString(ARG_TITLE)
          // A missing key reads as 0, so any id of 0 or less becomes null and CardPresenter gets
          // no purchase id.
          val purchaseId = requireArguments().getLong(ARG_PURCHASE_ID).let {
               if (it > 0) it else null
          }
          val adapter = object : PagedTypedArrayAdapter<Any>(
               usePlaceholder = false,
               pageSize = VimeoOTTApiClient.settings.collectionsPageSize,
               presenter = CardPresenter(purchaseId = purchaseId)
          ) {
               init {
                    val dataSource = requireArguments().getParcelable<PagedDataSource>(ARG_DATA_SOURCE)
                    // If the bundle holds no source, dataSource is left unset.
                    dataSource?.let { source -> this.dataSource = { page -> source(page).retry(3) } }

                    // This observer removes itself on its first change, so the entrance transition
                    // is started only once from here.
                    registerObserver(object : ObjectAdapter.DataObserver() {
                         override fun onChanged() {
                              startEntranceTransition()
                              unregisterObserver(this)
                         }
                    })
                    // Loading is requested from init, before the adapter is attached to the grid
                    // further down.
                    refresh()
               }

               // usePlaceholder is false, so placeHolder is never expected to be read, and reading
               // it throws.
               override val placeHolder: Nothing get() {
                    throw Exception("Placeholders shouldn't be used here")
               }
          }
          // This covers a load that finishes with zero items, where the data observer alone may
          // not start the transition.
          adapter.networkState.observe(viewLifecycleOwner) {
               if (it == NetworkState.LOADED && adapter.totalItems == 0) {
                    startEntranceTransition()
               }
          }

          setAdapter(adapter)

          // On any change in subscription status, every item is marked changed so that each card
          // rebinds with the new access state.
          accessViewModel.subscriptionStatusLiveData.observe(viewLifecycleOwner) {
               this.adapter?.let { it.notifyItemRangeChanged(0, it.size()) }
          }
     }

     private fun sendScreenEvent() {
          // isVisible is false while the fragment is hidden or detached, so no event is sent then.
          if (isVisible) {
               arguments?.let { arguments ->
                    val parentCollectionId = arguments.getLong(ARG_PARENT_COLLECTION_ID).let {
                         if (it > 0) it else null
                    }
                    val videoId = arguments.getLong(ARG_VIDEO_ID).let {
                         if (it > 0) it else null
                    }
                    // If no screen was stored, the value falls back to NONE. Screen.valueOf throws
                    // for a name that matches no constant.
                    val screenValue = arguments.getString(ARG_SCREEN, Screen.NONE.name)
                    val screen = Screen.valueOf(screenValue)
                    AnalyticsClient.sendScreenEvent(screen, parentCollectionId, videoId)
               }
          }
     }

     override fun onResume() {
          super.onResume()
          sendScreenEvent()
     }

     override fun onHiddenChanged(hidden: Boolean) {
          super.onHiddenChanged(hidden)
          // onResume does not run when a fragment is only shown or hidden, so the event is also
          // sent here.
          if (!hidden) {
               sendScreenEvent()
          }
     }

     private fun setupFragment() {
          gridPresenter = TvCustomTopPaddingGridPresenter()

          onItemViewClickedListener = object : DefaultItemViewClickedListener {
               // This returns null when the host activity is not a TvHomeActivity.
               override fun getActivity(): TvHomeActivity? {
                    return super@TvItemsGridFragment.getActivity() as? TvHomeActivity
               }
          }

          setOnItemViewSelectedListener(OnItemViewSelectedListener { _: Presenter.ViewHolder?,
                                                                    item: Any?,
                                                                    _: RowPresenter.ViewHolder?,
                                                                    _: Row? ->
               val pagedArrayAdapter = adapter as? PagedTypedArrayAdapter<*>
               if (pagedArrayAdapter != null) {
                    // Load the next page once the selection gets close to the last rows
                    val itemIndex = pagedArrayAdapter.items.indexOf(item)
                    // The check works in grid rows. With 5 columns, 100 items and index 62, the
                    // selection is in row 12, and 100/5 − 12 = 8 ≤ 8, so the next page is fetched.
                    // At index 57 the selection is in row 11, and 9 > 8, so nothing is fetched.
                    val lastRowIndex = itemIndex / gridPresenter.numberOfColumns
                    if (pagedArrayAdapter.size() / gridPresenter.numberOfColumns - lastRowIndex <= VISIBLE_THRESHOLD) {
                         pagedArrayAdapter.fetchNextPage()
                    }
               }
          })
     }

     companion object {
          /**
           * This threshold is a number of grid rows, not items.
           */
          private const val VISIBLE_THRESHOLD = 8

          private const val ARG_TITLE = "arg_title"
          private const val ARG_DATA_SOURCE = "arg_data_source"
          private const val ARG_PARENT_COLLECTION_ID = "arg_parent_collection_id"
          private const val ARG_VIDEO_ID = "arg_video_id"
          private const val ARG_SCREEN = "arg_screen"
          private const val ARG_PURCHASE_ID = "arg_purchase_id"

          fun newInstance(
               title: String,
               dataSource: PagedDataSource,
               screen: Screen? = Screen.NONE,
               parentCollectionId: Long? = null,
               videoId: Long? = null,
               purchaseId: Long? = null
          ): TvItemsGridFragment {
               // Only optional values that are not null are written. Absent ids read back as 0 and
               // then become null, and an absent screen reads as NONE.
               return TvItemsGridFragment().apply {
                    arguments = bundleOf(
                         ARG_DATA_SOURCE to dataSource,
                         ARG_TITLE to title
                    )
                    parentCollectionId?.let { arguments?.putLong(ARG_PARENT_COLLECTION_ID, it) }
                    videoId?.let { arguments?.putLong(ARG_VIDEO_ID, it) }
                    screen?.let { arguments?.putString(ARG_SCREEN, it.name) }
                    purchaseId?.let { arguments?.putLong(ARG_PURCHASE_ID, it) }
               }
          }
     }
}
