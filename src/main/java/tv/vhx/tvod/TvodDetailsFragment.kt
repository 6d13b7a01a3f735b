/*
 * Shows one TVOD purchase with its details and items. The page starts from a TVOD id argument.
 * When that id is 0, it first looks up the purchase holding a video id. showTvod builds the
 * details view and the list adapter, and starts watching the activity's access info. Then loadTvod
 * fetches the purchase and asks AccessViewModel to verify access. The verification result comes
 * back through the LiveData to onAccessInfo, which sets up the buttons and redraws the list. Every
 * purchase path ends in loadTvod, so buttons always reflect the latest access. Subscriptions live
 * in one CompositeDisposable that is cleared with the view.
 */
package tv.vhx.tvod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.ui.collections.ItemDetailsView
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.video.VideoDetailFragment

/**
 * A TVOD's page (a product bought or rented on its own): its details with the purchase button, then its items.
 */
class TvodDetailsFragment : NoNetworkOverlayBaseFragment() {

    companion object {
        const val TVOD_DETAILS_FRAGMENT_TAG = "tv.vhx.tvod.TvodDetailsFragment"
        private const val TVOD_ID_EXTRA = "TvodDetails.tvodId"
        internal const val VIDEO_ID_EXTRA = "TvodDetails.videoId"

        fun newInstance(tvodId: Long) = TvodDetailsFragment().apply {
            arguments = Bundle().apply { putLong(TVOD_ID_EXTRA, tvodId) }
        }
    }

    override val screen = Screen.COLLECTION_DETAIL
    /**
     * Null while the id is still 0, before the video's purchase is found.
     */
    override val screenProductId get() = tvodId.takeIf { it > 0 }

    private val accessViewModel by activityViewModels<AccessViewModel>()
    private val billingViewModel by activityViewModels<BillingViewModel>()

    /**
     * Read from the arguments on each access, so the id stored by findTvodOfVideo is seen by later
     * calls and survives recreation.
     */
    private val tvodId: Long
        get() = requireArguments().getLong(TVOD_ID_EXTRA)

    private var itemDetailsView: ItemDetailsView? = null
    /**
     * Stays null until the first access check for this TVOD arrives, and choosePurchase does
     * nothing before then.
     */
    private var tvodAccessInfo: TvodAccessInfo? = null
    var adapter: TvodDetailsAdapter? = null
        private set

    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, R.layout.fragment_tvod_details, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An id of 0 means the page was opened with a video id instead.
        if (tvodId == 0L) findTvodOfVideo(view) else showTvod(view)
    }

    /** Opened from a video: the page of the purchase that holds it. */
    private fun findTvodOfVideo(view: View) {
        PurchaseApiClient.purchaseOfVideo(requireArguments().getLong(VIDEO_ID_EXTRA))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { purchase ->
                    requireArguments().putLong(TVOD_ID_EXTRA, purchase.id)
                    showTvod(view)
                },
                onError = { showNoNetworkOverlay() }
            )
            .addTo(disposables)
    }

    private fun showTvod(view: View) {
        val detailsView = ItemDetailsView(view.context).also { itemDetailsView = it }
        detailsView.onActionListener = ::onDetailsAction
        val tvodAdapter = TvodDetailsAdapter(tvodId, detailsView).also { adapter = it }
        tvodAdapter.onPurchaseActionListener = ::onPurchaseAction
        view.findViewById<RecyclerView>(R.id.tvod_details_list)?.apply {
            layoutManager = SafeLinearLayoutManager(context)
            adapter = tvodAdapter
        }
        // The LiveData is shared across the activity, so info for any other product is ignored.
        accessViewModel.lastTvodAccessLiveData.observe(viewLifecycleOwner) { info ->
            if (info != null && info.productId == tvodId) onAccessInfo(info)
        }
        // Called after the observer is attached, so the verification it starts is delivered here.
        loadTvod()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes the pending requests but keeps the composite usable for the next view.
        disposables.clear()
        itemDetailsView?.dispose()
        itemDetailsView = null
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()
        val view = view ?: return
        // Retries the step that failed: the lookup while the id is still 0, otherwise the purchase
        // load.
        if (tvodId == 0L) findTvodOfVideo(view) else loadTvod()
    }

    /** Opens the purchase choice, as the purchase button does. */
    fun triggerPurchaseDialog() {
        itemDetailsView?.triggerPurchaseDialog()
    }

    private fun loadTvod() {
        // Each success starts a new access check, whose result arrives in onAccessInfo.
        PurchaseApiClient.getPurchase(tvodId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { purchase ->
                    itemDetailsView?.item = purchase
                    accessViewModel.verifyTvodAccess(purchase, billingViewModel).addTo(disposables)
                },
                onError = { showNoNetworkOverlay() }
            )
            .addTo(disposables)
    }

    private fun onAccessInfo(info: TvodAccessInfo) {
        tvodAccessInfo = info
        // A failed check records nothing in PurchaseManager; it only sets up the buttons, whose
        // retry action reloads the purchase.
        if (info.loadError == null) PurchaseManager.setHasAccessFor(tvodId, info.hasAccess)
        itemDetailsView?.setupButtonsForProduct(info) { loadTvod() }
        // Rebinds every row after access changes.
        adapter?.notifyDataSetChanged()
    }

    private fun onDetailsAction(action: ItemDetailsView.ActionType) {
        when (action) {
            is ItemDetailsView.ActionType.StartWatching -> action.watchList.firstOrNull()?.let { openItem(it) }
            ItemDetailsView.ActionType.Purchase -> choosePurchase()
            // Reloads on success and on failure alike, so the buttons show whatever state the
            // receipt ended in.
            ItemDetailsView.ActionType.ResumeRegistration -> billingViewModel.associatePendingReceipt()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onSuccess = { loadTvod() }, onError = { loadTvod() })
                .addTo(disposables)
            ItemDetailsView.ActionType.PermissionRequired -> homeActivity?.launchAccessGate()
            else -> {}
        }
    }

    private fun onPurchaseAction(action: PurchaseActionType) {
        when (action) {
            is PurchaseActionType.SelectedItem -> openItem(action.item)
            PurchaseActionType.NetworkError -> showNoNetworkOverlay()
        }
    }

    private fun openItem(item: Item) {
        // Does nothing when the page is not inside the home activity.
        val home = homeActivity ?: return
        when (item) {
            is Video -> home.navigateToFragment(
                VideoDetailFragment.newInstance(item.id, purchaseId = tvodId, purchaseButtonText = adapter?.purchaseButtonText),
                VideoDetailFragment.TAG
            )
            is Collection -> home.navigateToFragment(CollectionDetailsFragment.newInstance(item), item.id.toString())
            is Purchase -> home.navigateToFragment(newInstance(item.id), TVOD_DETAILS_FRAGMENT_TAG)
        }
    }

    /** Buys or rents the TVOD in the store: signed out, the access gate first; with both offers, the customer's pick. */
    private fun choosePurchase() {
        val info = tvodAccessInfo ?: return
        if (!VHXApplication.preferences.isLoggedIn) {
            homeActivity?.launchAccessGate()
            return
        }
        // Buy comes before rent here and in labels, so the dialog's index `which` picks the
        // matching offer. With only a rent offer, for example, offers has size 1 and it is bought
        // without a dialog.
        val offers = listOfNotNull(info.buyInApp, info.rentInApp)
        if (offers.size == 1) {
            buy(offers.first())
            return
        }
        val labels = listOfNotNull(
            info.buyInApp?.let { getString(R.string.tvod_buy_option_text, it.price) },
            info.rentInApp?.let { getString(R.string.tvod_rent_option_text, it.price) }
        ).toTypedArray()
        AlertDialog.Builder(requireContext(), R.style.ThemedDialog)
            .setItems(labels) { _, which -> buy(offers[which]) }
            .show()
    }

    private fun buy(offer: BillingProduct) {
        // Reloads on either outcome, which starts a fresh access check.
        billingViewModel.buy(requireActivity(), offer.id, tvodId)
            .subscribeBy(onSuccess = { loadTvod() }, onError = { loadTvod() })
            .addTo(disposables)
    }
}
