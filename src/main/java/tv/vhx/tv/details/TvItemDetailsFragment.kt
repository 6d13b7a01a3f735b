package tv.vhx.tv.details

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.Action
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnActionClickedListener
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelLazy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlin.reflect.KClass
import tv.vhx.EspressoIdlingResource
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingViewModel
import tv.vhx.tv.DefaultItemViewClickedListener
import tv.vhx.tv.data.MetadataSearchVideoDataSource
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_BUY_OR_RENT
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_CONTINUE_WATCHING
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_METADATA
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_MY_LIST
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_PURCHASE_OPTIONS
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_RESUME_REGISTRATION
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_START_OVER
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_START_WATCHING
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_TRAILER
import tv.vhx.tv.details.ItemDetailsOverviewRow.Companion.ACTION_UNABLE_TO_LOAD
import tv.vhx.tv.details.adapter.TvCollectionDetailAdapter
import tv.vhx.tv.details.adapter.TvItemDetailsAdapter
import tv.vhx.tv.details.adapter.TvVideoDetailAdapter
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.presenter.BigDescriptionListRowPresenter
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.util.NetworkState
import tv.vhx.util.download.manager.productApiClient
import tv.vhx.util.imaging.GlideApp

/**
 * The details of a video, a series or movie collection, or a purchase: its overview row with its
 * actions, and for a collection or purchase one row per season or child collection, or its videos
 * and extras.
 */
class TvItemDetailsFragment : DetailsSupportFragment() {

    /**
     * The item shown, loaded again from the API on [refresh], and its adapter.
     */
    inner class Model {
        /**
         * Set only by refresh's success handler; null until the first load succeeds, which
         * onActionClicked and the click listener treat as nothing loaded yet.
         */
        val item = MutableLiveData<Item?>()
        val networkState = MutableLiveData<NetworkState>()
        val adapter = MutableLiveData<TvItemDetailsAdapter>()

        /**
         * The class argument picks the endpoint: a video, a purchase, or anything else fetched as
         * a collection.
         */
        fun refresh() {
            networkState.value = NetworkState.LOADING
            val id = itemId ?: return
            val single: Single<out Item> = when (itemClass) {
                Video::class -> productApiClient.video(id).get()
                Purchase::class -> VimeoOTTApiClient.PurchaseApiClient.getPurchase(id)
                else -> productApiClient.collection(id).get()
            }
            // LiveData.value may only be set on the main thread, so results are observed there.
            // Collections and purchases hold the idling resource until the adapter observer's
            // content-loaded step releases it; videos never take it. The adapter is in purchase
            // mode when a purchase id was passed or the item is itself a purchase.
            single.observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { networkState.value = NetworkState(NetworkState.Status.FAILED, it) },
                    onSuccess = { loaded ->
                        if (loaded !is Video) EspressoIdlingResource.increment()
                        item.value = loaded
                        adapter.value = when (loaded) {
                            is Video -> TvVideoDetailAdapter(loaded, presenterSelector(), purchaseId != null)
                            else -> TvCollectionDetailAdapter(loaded, presenterSelector(), purchaseId != null || loaded is Purchase)
                        }
                        networkState.value = NetworkState.LOADED
                    }
                )
                .addTo(disposables)
        }
    }

    /**
     * Cleared, not disposed, in onDestroy, so the container still accepts subscriptions
     * afterwards.
     */
    private val disposables = CompositeDisposable()

    /**
     * A plain field, so it lives as long as this fragment instance. A view rebuilt from the back
     * stack finds the item already loaded.
     */
    val model = Model()

    /**
     * Public because the network state observer shows and hides it.
     */
    var loadingView: View? = null

    private var backgroundView: ImageView? = null

    /**
     * Store and factory come from the activity, so every fragment of the activity that asks this
     * way gets the same instance.
     */
    private val accessViewModel by ViewModelLazy(
        AccessViewModel::class,
        TvItemDetailsFragmentAccessViewModelStore(this),
        TvItemDetailsFragmentAccessViewModelFactory(this)
    )

    private val billingViewModel by ViewModelLazy(
        BillingViewModel::class,
        TvItemDetailsFragmentBillingViewModelStore(this),
        TvItemDetailsFragmentBillingViewModelFactory(this)
    )

    /**
     * Anything but the exact names of Video and Purchase, including a missing argument or a
     * subclass name, is treated as a collection.
     */
    val itemClass: KClass<*>
        get() = when (arguments?.getString(ARG_ITEM_CLASS)) {
            Video::class.java.name -> Video::class
            Purchase::class.java.name -> Purchase::class
            else -> Collection::class
        }

    /**
     * Bundle.getLong returns 0 for a missing key, so this is null only when there are no
     * arguments.
     */
    val itemId: Long?
        get() = arguments?.getLong(ARG_ITEM_ID)

    /**
     * newInstance stores 0 for no collection; takeIf turns 0 and negatives into null.
     */
    val parentCollectionId: Long?
        get() = arguments?.getLong(ARG_COLLECTION_ID)?.takeIf { it > 0 }

    private val purchaseId: Long?
        get() = arguments?.getLong(ARG_PURCHASE_ID)?.takeIf { it > 0 }

    /**
     * Layers from bottom to top: blurred background, leanback details, centred progress bar. The
     * container id is where the error screen is placed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            id = tv.vhx.R.id.layout_container
            backgroundView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            addView(backgroundView)
            addView(super.onCreateView(inflater, this, savedInstanceState))
            loadingView = ProgressBar(context).apply { visibility = View.GONE }
            addView(loadingView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // getParent returns the child-collection row whose collection id matches rowId, else the
        // item shown here.
        onItemViewClickedListener = object : DefaultItemViewClickedListener {
            override fun getActivity(): TvHomeActivity? = this@TvItemDetailsFragment.activity as? TvHomeActivity

            override fun getParent(rowId: Long): Item? =
                (adapter as? TvCollectionDetailAdapter)?.items?.firstNotNullOfOrNull { (it as? CollectionListRow<*>)?.collection?.takeIf { c -> c.id == rowId } }
                    ?: model.item.value

            // A video opened from a collection inherits its purchase button text, which the
            // adapter observer hands to the video adapter.
            override fun getVideoFragment(video: Video, collectionId: Long?, purchaseId: Long?): Fragment =
                newInstance(video, collectionId, purchaseId).apply {
                    arguments?.putString(ARG_PURCHASE_BUTTON_TEXT, (this@TvItemDetailsFragment.adapter as? TvCollectionDetailAdapter)?.getPurchaseButtonText())
                }
        }
        // Observing with viewLifecycleOwner stops these with the view and adds them again when the
        // view is rebuilt.
        model.item.observe(viewLifecycleOwner) { it?.let { item -> loadBlurredBackground(item) } }
        model.adapter.observe(viewLifecycleOwner, TvItemDetailsFragmentAdapterObserver(this))
        model.networkState.observe(viewLifecycleOwner, TvItemDetailsFragmentNetworkStateObserver(this, view))
        // A subscription change can change the available actions and rows, so both are redrawn.
        accessViewModel.subscriptionStatusLiveData.observe(viewLifecycleOwner) {
            (adapter as? TvItemDetailsAdapter)?.let { it.detailsOverviewRow.notifyActionsChanged(); it.notifyItemRangeChanged(0, it.size()) }
        }
        // Loads only once per instance; on a rebuilt view the adapter LiveData delivers its latest
        // adapter to the new observer.
        if (model.item.value == null) model.refresh()
    }

    /**
     * The adapter also serves as the selection listener when it implements one; otherwise the
     * listener becomes null.
     */
    override fun setAdapter(adapter: ObjectAdapter?) {
        super.setAdapter(adapter)
        setOnItemViewSelectedListener(adapter as? BaseOnItemViewSelectedListener<*>)
    }

    override fun onResume() {
        super.onResume()
        // Sent on every resume, including a return from a screen opened on top. Purchases count as
        // collection detail.
        AnalyticsClient.sendScreenEvent(if (itemClass == Video::class) Screen.VIDEO_DETAIL else Screen.COLLECTION_DETAIL, parentCollectionId, itemId)
    }

    override fun onDestroy() {
        disposables.clear()
        (adapter as? TvItemDetailsAdapter)?.dispose()
        super.onDestroy()
    }

    /**
     * Does nothing before onCreateView has made the image view.
     */
    private fun loadBlurredBackground(item: Item) {
        val background = backgroundView ?: return
        GlideApp.with(this)
            .load(item.listThumbnailOrBlank)
            .transition(DrawableTransitionOptions.with(TvItemDetailsFragmentBackgroundCrossFade))
            .into(background)
    }

    /**
     * Only a purchase is checked again; any other item does nothing.
     */
    private fun refreshPurchaseAccess() {
        val purchase = model.item.value as? Purchase ?: return
        (adapter as? TvCollectionDetailAdapter)?.verifyAccess(purchase)
            ?.subscribe(TvItemDetailsFragmentRefreshPurchaseAccessClosure1x1, TvItemDetailsFragmentRefreshPurchaseAccessClosure1x2)
            ?.addTo(disposables)
    }

    /**
     * Overview rows get the full-width presenter wired to onActionClicked; every ListRow gets the
     * big-description presenter.
     */
    private fun presenterSelector() = ClassPresenterSelector().apply {
        addClassPresenter(DetailsOverviewRow::class.java, FullWidthDetailsOverviewRowPresenter(DescriptionPresenter()).apply {
            onActionClickedListener = OnActionClickedListener { onActionClicked(it) }
        })
        addClassPresenter(ListRow::class.java, BigDescriptionListRowPresenter())
    }

    /**
     * Ignored until an item is loaded, and outside TvHomeActivity.
     */
    private fun onActionClicked(action: Action) {
        val item = model.item.value ?: return
        val activity = activity as? TvHomeActivity ?: return
        val collectionAdapter = adapter as? TvCollectionDetailAdapter
        // Collection context: the passed parent for a video, the item itself for a collection,
        // null for a purchase.
        val collectionId = if (item is Video) parentCollectionId else (item as? Collection)?.id
        val purchaseId = purchaseId ?: (item as? Purchase)?.id
        when (action.id) {
            ACTION_CONTINUE_WATCHING, ACTION_START_WATCHING, ACTION_START_OVER -> {
                // The video to play, in order: the item itself, the adapter's start-watching
                // target if positive, the first video; with none, nothing plays.
                val videoId = (item as? Video)?.id
                    ?: collectionAdapter?.startWatchingTargetVideoId?.takeIf { it > 0 }
                    ?: collectionAdapter?.getFirstVideoOrNull()?.id
                    ?: return
                activity.navigateToFragment(TvPlaybackFragment(videoId, collectionId, purchaseId, action.id == ACTION_START_OVER))
            }
            ACTION_TRAILER -> {
                // A trailer plays with no collection or purchase context.
                val trailerId = (item as? Collection)?.trailerIdOrZero ?: (item as? Purchase)?.trailerId ?: return
                activity.navigateToFragment(TvPlaybackFragment(trailerId, null, null))
            }
            ACTION_MY_LIST -> {
                val myList = productApiClient.myListManager
                val screen = if (item is Video) Screen.VIDEO_DETAIL else Screen.COLLECTION_DETAIL
                // Toggles membership; when the change completes the actions are redrawn to show
                // it, and on failure nothing changes on screen.
                val change = if (myList.isOnMyList(item)) myList.removeFromWatchlist(item, collectionId, screen) else myList.addToWatchlist(item, collectionId, screen)
                change.observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = {}, onComplete = { (adapter as? TvItemDetailsAdapter)?.detailsOverviewRow?.notifyActionsChanged() })
                    .addTo(disposables)
            }
            ACTION_METADATA -> {
                // Searches by the first cast member, crew member, genre (keyword before name) and
                // tag; any that is missing is passed as null.
                val video = item as? Video ?: return
                val dataSource = MetadataSearchVideoDataSource(
                    video.cast.firstOrNull()?.name,
                    video.crew.firstOrNull()?.name,
                    video.genres.firstOrNull()?.let { it.keyword ?: it.name },
                    video.tags.firstOrNull()?.name
                )
                activity.navigateToFragment(TvItemsGridFragment.newInstance(video.name.orEmpty(), dataSource, Screen.VIDEO_DETAIL, parentCollectionId, video.id, purchaseId))
            }
            ACTION_PURCHASE_OPTIONS, ACTION_BUY_OR_RENT, ACTION_RESUME_REGISTRATION -> {
                // Access is verified only if the view model has no earlier result and there is a
                // purchase id; the gate opens either way.
                if (accessViewModel.lastTvodAccessLiveData.value == null && purchaseId != null) {
                    accessViewModel.verifyTvodAccess(purchaseId, (item as? Purchase)?.rentalAccessPeriodInDays, billingViewModel).addTo(disposables)
                }
                // the gate hosts the buy-or-rent step and acts on its events (sign up or in when signed out)
                activity.navigateToFragment(TvodGateFragment())
            }
            ACTION_UNABLE_TO_LOAD -> refreshPurchaseAccess()
        }
    }

    /**
     * The item's name and description beside its actions.
     */
    private class DescriptionPresenter : AbstractDetailsDescriptionPresenter() {
        /**
         * A bound object that is not an Item leaves both fields empty.
         */
        override fun onBindDescription(viewHolder: ViewHolder, item: Any?) {
            viewHolder.title.text = (item as? Item)?.name
            viewHolder.body.text = (item as? Item)?.description
        }
    }

    companion object {
        private const val ARG_ITEM_ID = "TvItemDetailsFragment.ItemId"
        private const val ARG_ITEM_CLASS = "TvItemDetailsFragment.ItemClass"
        private const val ARG_COLLECTION_ID = "TvItemDetailsFragment.CollectionId"
        private const val ARG_PURCHASE_ID = "TvItemDetailsFragment.PurchaseId"
        internal const val ARG_PURCHASE_BUTTON_TEXT = "TvItemDetailsFragment.PurchaseButtonText"

        /**
         * Nulls are stored as 0, which the getters read back as null. The class is stored as the
         * item's runtime class name.
         */
        fun newInstance(item: Item, collectionId: Long? = null, purchaseId: Long? = null) = TvItemDetailsFragment().apply {
            arguments = bundleOf(
                ARG_ITEM_ID to item.id,
                ARG_ITEM_CLASS to item.javaClass.name,
                ARG_COLLECTION_ID to (collectionId ?: 0L),
                ARG_PURCHASE_ID to (purchaseId ?: 0L)
            )
        }
    }
}
