/*
 * A Leanback details row for an item that decides which action buttons appear and what they say.
 * Each ActionType carries a slot index in a SparseArrayObjectAdapter, and several types share slot
 * 0, so showing one replaces whichever was there. Show and hide build the Action on the calling
 * thread but post the adapter change to the UI handler, so changes apply in call order.
 * setupPurchaseButton resolves access and store products first, then notifyActionsChanged fills in
 * play, trailer, My List and metadata actions and posts true to actionsLoadedLiveData.
 */
package tv.vhx.tv.details

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.leanback.widget.Action
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.SparseArrayObjectAdapter
import androidx.lifecycle.MutableLiveData

import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiConsumer

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseAccessResponse
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.percentageViewed
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.extension.orZero
import tv.vhx.tv.details.presenter.ItemDetailsOneLineActionPresenter
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.util.download.manager.productApiClient

class ItemDetailsOverviewRow(val item: Item, val insidePurchase: Boolean) : DetailsOverviewRow(item) {

    companion object {

        /**
         * Action ids handed to Leanback Action objects; getId maps each ActionType to one of them.
         */
        const val ACTION_CONTINUE_WATCHING = 2L
        const val ACTION_START_WATCHING = 3L
        const val ACTION_START_OVER = 4L
        const val ACTION_TRAILER = 5L
        const val ACTION_MY_LIST = 6L
        const val ACTION_METADATA = 7L
        const val ACTION_PURCHASE_OPTIONS = 8L
        const val ACTION_BUY_OR_RENT = 9L
        const val ACTION_UNABLE_TO_LOAD = 10L
        const val ACTION_RESUME_REGISTRATION = 11L
        const val ACTION_PURCHASE_PENDING = 12L

        fun getId(actionType: ActionType): Long {
            // The when has no else because ActionType is sealed, so adding a type without an id
            // here fails to compile.
            return when (actionType) {
                is ActionType.CONTINUE_WATCHING -> ACTION_CONTINUE_WATCHING
                is ActionType.START_WATCHING -> ACTION_START_WATCHING
                is ActionType.START_OVER -> ACTION_START_OVER
                is ActionType.TRAILER -> ACTION_TRAILER
                is ActionType.MY_LIST -> ACTION_MY_LIST
                is ActionType.METADATA -> ACTION_METADATA
                is ActionType.PURCHASE_OPTIONS -> ACTION_PURCHASE_OPTIONS
                is ActionType.BUY_OR_RENT -> ACTION_BUY_OR_RENT
                is ActionType.UNABLE_TO_LOAD -> ACTION_UNABLE_TO_LOAD
                is ActionType.RESUME_REGISTRATION -> ACTION_RESUME_REGISTRATION
                is ActionType.PURCHASE_PENDING -> ACTION_PURCHASE_PENDING
            }
        }

    }

    /**
     * index is the adapter slot the action occupies, not an id; the play, store, error and
     * registration actions all use slot 0, so at most one of them is visible at a time.
     */
    sealed class ActionType(
            val index: Int,
            @StringRes val labelResId: Int,
            @DrawableRes val iconResId: Int?
    ) {

        open val label: String
            get() = VHXApplication.getString(labelResId)

        /**
         * mutate() gives each Action its own drawable state, so changing one button's icon does
         * not alter others loaded from the same resource.
         */
        open fun getIcon(context: Context): Drawable? = iconResId?.let { ContextCompat.getDrawable(context, it)?.mutate() }

        //region Actions
        object CONTINUE_WATCHING: ActionType(0, R.string.general_actions_resume_button, R.drawable.tv_item_detail_play_icon)
        object START_WATCHING: ActionType(0, R.string.item_details_start_watching_button, R.drawable.tv_item_detail_play_icon)
        object PURCHASE_OPTIONS: ActionType(0, R.string.product_buy_or_rent_text_tv, R.drawable.tv_item_detail_store_icon)
        object UNABLE_TO_LOAD: ActionType(0, R.string.product_load_error_button, null)
        object RESUME_REGISTRATION: ActionType(0, R.string.subscription_resume_registration_button, null)
        object PURCHASE_PENDING: ActionType(0, R.string.subscription_tvod_purchase_pending_button, null)

        /**
         * Takes a ready-made label (price text) and overrides label, so the zero labelResId is
         * never read.
         */
        class BUY_OR_RENT(override val label: String) : ActionType(0, 0, R.drawable.tv_item_detail_store_icon)

        //endregion

        object START_OVER: ActionType(1, R.string.general_actions_start_over_button, R.drawable.tv_item_detail_start_over_icon)

        object TRAILER: ActionType(2, R.string.general_actions_trailer_button, R.drawable.tv_item_detail_play_icon)

        object METADATA: ActionType(4, R.string.item_details_description_expand_button, null)

        class MY_LIST(val item: Item) : ActionType(3, R.string.general_actions_add_to_my_list_button, R.drawable.ic_watchlist_on_light) {

            override fun getIcon(context: Context): Drawable? = when {
                // The icon reflects My List membership at the moment showAction runs; it is not
                // refreshed later unless the action is shown again.
                productApiClient.myListManager.isOnMyList(item) -> ContextCompat.getDrawable(context, R.drawable.ic_my_list_remove)
                else -> ContextCompat.getDrawable(context, R.drawable.ic_my_list_add)
            }

        }

    }

    private val context = VHXApplication.context
    var purchaseButtonText: String? = null

    /**
     * Starts false and becomes true at the end of notifyActionsChanged; postValue lets that happen
     * from a non-main thread such as the billing callback.
     */
    val actionsLoadedLiveData = MutableLiveData(false)

    init {
        // show and hide use a safe cast, so if actionsAdapter is replaced with another adapter
        // type they silently do nothing.
        actionsAdapter = SparseArrayObjectAdapter(ItemDetailsOneLineActionPresenter())
    }

    /**
     * A trailer id of zero or below counts as no trailer; for Purchase a null trailerId becomes 0
     * and so also hides the trailer.
     */
    private val Collection.hasTrailer: Boolean
        get() = trailerIdOrZero > 0

    private val Purchase.hasTrailer: Boolean
        get() = trailerId.orZero() > 0

    fun setActionVisibility(actionType: ActionType, value: Boolean) {
        if (value) showAction(actionType) else hideAction(actionType)
    }

    private fun hideAction(actionType: ActionType) {
        VHXApplication.uiHandler.post {
            (actionsAdapter as? SparseArrayObjectAdapter)?.clear(actionType.index)
        }
    }

    private fun showAction(actionType: ActionType) {
        Action(getId(actionType)).apply {
            label1 = actionType.label
            icon = actionType.getIcon(context)

            VHXApplication.uiHandler.post {
                (actionsAdapter as? SparseArrayObjectAdapter)?.set(actionType.index, this)
            }
        }
    }

    //region TVOD Data Handling
    fun setupPurchaseButton(viewModel: BillingViewModel, accessResponse: PurchaseAccessResponse, lastTvodAccessLiveData: MutableLiveData<TvodAccessInfo?>?): Disposable? {
        // Reset store button text
        purchaseButtonText = null

        // A null hasAccess is treated as locked and takes the store branch.
        if (accessResponse.hasAccess == true) {
            // This item has access, do not show the STORE button
            showAction(ActionType.START_WATCHING)
            notifyActionsChanged()

            // No request is made, so there is nothing for the caller to dispose.
            return null
        } else {
            // Item is locked. Show the STORE button
            val purchaseSku = accessResponse.purchaseSkus?.purchaseSku
            // With no purchaseSkus both values are null and an empty SKU list is requested.
            val rentalSku = accessResponse.purchaseSkus?.rentalSku

            // The caller owns the returned Disposable and must dispose it to drop the callback if
            // the row goes away.
            return viewModel.requestInApps(listOfNotNull(purchaseSku, rentalSku))
                    .subscribe(BiConsumer { inApps, throwable ->
                        // Check if the fetch was successful
                        when {
                            // A non-null product list marks success; products are matched to buy
                            // and rent by their id against the requested SKUs.
                            inApps != null -> {
                                val displayBuy: BillingProduct? = inApps.firstOrNull { it.id == purchaseSku }
                                val displayRent: BillingProduct? = inApps.firstOrNull { it.id == rentalSku }

                                setupPurchaseButton(displayBuy, displayRent)

                                // Update LiveData members only if they were instantiated
                                lastTvodAccessLiveData?.postValue(TvodAccessInfo(item.id, false, displayBuy, displayRent, (item as? Purchase)?.rentalAccessPeriodInDays))
                            }
                            else -> {
                                // Unable to fetch InApps. Indicate as much by changing the STORE button text.
                                showAction(ActionType.UNABLE_TO_LOAD)

                                // Update LiveData only if instantiated
                                lastTvodAccessLiveData?.postValue(TvodAccessInfo(item.id, false, null, null, null, throwable))
                            }
                        }

                        // Runs after either branch so the remaining actions are set up once the
                        // store slot is decided.
                        notifyActionsChanged()
                    })

        }
    }

    /**
     * Precedence: an unsent receipt wins over any store products, then missing products, then
     * price text.
     */
    private fun setupPurchaseButton(buyInApp: BillingProduct?, rentInApp: BillingProduct?) {
        val preferences = VHXApplication.preferences
        val pendingPurchase = preferences.unsentReceiptData

        when {
            // A pending unsent receipt shows the pending button; any other unsent receipt shows
            // resume registration instead.
            pendingPurchase != null && pendingPurchase.isPending -> {
                showAction(ActionType.PURCHASE_PENDING)
            }
            pendingPurchase != null -> {
                showAction(ActionType.RESUME_REGISTRATION)
            }
            // Neither SKU matched a returned product, so a generic purchase options button is
            // shown.
            buyInApp == null && rentInApp == null -> {
                showAction(ActionType.PURCHASE_OPTIONS)
            }
            else -> {
                // Example: only a buy product at some price gives the buy text formatted with that
                // price; both products give the combined text with no price.
                val buttonText = when {
                    buyInApp != null && rentInApp == null -> context.getString(R.string.product_buy_text, buyInApp.price)
                    rentInApp != null && buyInApp == null -> context.getString(R.string.product_rent_text, rentInApp.price)
                    else -> context.getString(R.string.product_buy_or_rent_text)
                }

                // purchaseButtonText keeps this label for later use and is reset to null at each
                // public setupPurchaseButton call.
                showAction(ActionType.BUY_OR_RENT(buttonText))

                // Keep the text of the shown Buy or Rent button
                purchaseButtonText = buttonText
            }
        }
    }
    //endregion
    
    fun notifyActionsChanged() {
        // Trailer and play actions
        when (item) {
            is Collection -> setActionVisibility(ActionType.TRAILER, item.hasTrailer)
            is Purchase -> setActionVisibility(ActionType.TRAILER, item.hasTrailer)
            is Video -> {
                // Collections and Purchases only toggle the trailer; only Video items get a play
                // action here.
                val playState = item.playState

                // Example: 40% viewed and not completed shows Continue plus Start Over; a
                // completed or unstarted video shows Start Watching and hides Start Over.
                val hasStarted = playState.percentageViewed > 0 && !playState.completed

                if (hasStarted) {
                    // Slot 0 is overwritten here, so for a Video this play action replaces any
                    // store button posted earlier in the same pass.
                    showAction(ActionType.CONTINUE_WATCHING)
                    showAction(ActionType.START_OVER)
                }
                else {
                    showAction(ActionType.START_WATCHING)
                    hideAction(ActionType.START_OVER)
                }
            }
        }

        // My List
        val showMyListAction = item !is Purchase && insidePurchase.not() && VHXApplication.preferences.isLoggedIn
        // A fresh MY_LIST instance is built each time so its icon reads the current list state.
        setActionVisibility(ActionType.MY_LIST(item), showMyListAction)

        // Metadata
        val showMetadataAction = item is MetadataHolder && item.hasInteractiveMetadata
        // The metadata action shows only for MetadataHolder items whose hasInteractiveMetadata is
        // true.
        setActionVisibility(ActionType.METADATA, showMetadataAction)

        // Let the world know we are done loading all actions
        actionsLoadedLiveData.postValue(true)
    }

}
