/*
 * Shows the category grid for one item on TV and overlays an error screen when loading fails.
 * newInstance packs the item id, purchase flag and thumbnail type into arguments. onCreate reads
 * them and starts the TvCategoryViewModel load. onCreateView then places a TvCategoryGridFragment,
 * which gets the same arguments, into the container. The model's network state adds or removes a
 * TvErrorFragment whose retry refreshes the model, and onResume reports an analytics screen chosen
 * from the item id.
 */
package tv.vhx.tv.category

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.tv.TvErrorFragment
import tv.vhx.util.NetworkState

class TvCategoryFragment: Fragment() {

    companion object {
        private const val ITEM_ID_EXTRA = "itemId"
        private const val IS_PURCHASE = "isPurchase"
        const val THUMBNAIL_TYPE = "thumbnailType"

        /**
         * The thumbnail type is stored as a string made by ThumbnailType.Converter under the
         * public THUMBNAIL_TYPE key, so readers of the arguments must convert it back.
         */
        fun newInstance(itemId: Long, isPurchase: Boolean, thumbnailType: ThumbnailType): TvCategoryFragment {
            val args = Bundle().apply {
                putLong(ITEM_ID_EXTRA, itemId)
                putBoolean(IS_PURCHASE, isPurchase)
                val converter = ThumbnailType.Converter()
                putString(THUMBNAIL_TYPE, converter.toString(thumbnailType))
            }

            return TvCategoryFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Lazy, so one grid instance is kept for the fragment's lifetime; readArgs gives it the
     * arguments in onCreate, before onCreateView commits it.
     */
    private val gridFragment: TvCategoryGridFragment by lazy {
        TvCategoryGridFragment()
    }

    private var itemId: Long = 0
    private var isPurchase: Boolean = false
    private lateinit var model: TvCategoryViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        readArgs()

        model = ViewModelProviders.of(this).get(TvCategoryViewModel::class.java)
        // Loading starts here rather than in onCreateView, so a recreated view does not trigger
        // another load.
        model.loadItem(itemId, isPurchase)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_tv_empty, container, false)

        // Replace rather than add, so a recreated view puts the grid into the new container
        // without stacking a second copy.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, gridFragment)
            .setReorderingAllowed(true)
            .commit()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with viewLifecycleOwner ends the observer when the view is destroyed, so a
        // recreated view does not get duplicate callbacks.
        model.networkState.observe(viewLifecycleOwner, object : Observer<NetworkState?> {
            override fun onChanged(networkState: NetworkState?) {
                when (networkState?.status) {
                    NetworkState.Status.SUCCESS -> {
                        val errorFragment = childFragmentManager.fragments.find { it is TvErrorFragment } as? TvErrorFragment
                        errorFragment?.let { fragment ->
                            childFragmentManager
                                .beginTransaction()
                                .remove(fragment)
                                .commit()
                        }
                    }
                    NetworkState.Status.FAILED -> {
                        // An existing error overlay is reused: its loading indicator is stopped
                        // and its retry action is set again, so repeated failures never add a
                        // second overlay.
                        var errorFragment = childFragmentManager.fragments.find { it is TvErrorFragment } as? TvErrorFragment
                        if (errorFragment != null) {
                            errorFragment.stopLoading()
                            errorFragment.setRetryAction { model.refresh(itemId, isPurchase) }
                        }

                        if (errorFragment == null) {
                            // The overlay is added on top of the grid in the same container,
                            // leaving the grid underneath.
                            errorFragment = TvErrorFragment.newInstance { model.refresh(itemId, isPurchase) }.apply {
                                useWhiteIconAndText()
                                setBackgroundColor(ContextCompat.getColor(view.context, R.color.black))
                                setBackgroundAlpha(178)
                                preventFocusEscape()
                            }

                            childFragmentManager.beginTransaction()
                                .add(R.id.fragment_container, errorFragment)
                                .commit()
                        }
                    }
                    else -> Unit
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // The id is null while the view is hidden, which suppresses the screen event.
        val id = if (view?.visibility == View.VISIBLE) itemId else null

        // Negative ids select fixed screens. For example, an id of 42 sends COLLECTION_DETAIL with
        // collectionId 42, and an id of 0 sends it with a null collectionId.
        when (id) {
            -2L -> AnalyticsClient.sendScreenEvent(Screen.MY_LIST)
            -1L -> AnalyticsClient.sendScreenEvent(Screen.CONTINUE_WATCHING)
            -3L -> AnalyticsClient.sendScreenEvent(Screen.PURCHASES)
            null -> Unit
            else -> {
                // Only positive ids are sent along with the screen event
                AnalyticsClient.sendScreenEvent(screen = Screen.COLLECTION_DETAIL, collectionId = if (itemId > 0) itemId else null)
            }
        }
    }

    private fun readArgs() {
        // Missing arguments give id 0 and a false purchase flag.
        itemId = arguments?.getLong(ITEM_ID_EXTRA, 0) ?: 0
        isPurchase = arguments?.getBoolean(IS_PURCHASE, false) ?: false
        gridFragment.arguments = arguments
    }
}
