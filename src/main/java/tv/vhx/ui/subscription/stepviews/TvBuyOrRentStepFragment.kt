/*
 * Shows a TV step that offers to buy or rent one title, with create-account and sign-in choices
 * for signed-out viewers. When the view is created, it observes two activity-scoped view-model
 * streams. The authentication flag drives the description and which account buttons show. Each new
 * TVOD access info starts a purchase fetch, and its result fills the title and the buy and rent
 * buttons. Taps are forwarded through sendStepEvent, and the purchase subscription is replaced on
 * each new access info and disposed in onDestroy.
 */
package tv.vhx.ui.subscription.stepviews

import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.billing.BillingProduct
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.ui.access.TvodAccessInfo
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.getPriceValue
import tv.vhx.util.Branded
import tv.vhx.util.Device

class TvBuyOrRentStepFragment : StepFragment() {
    private val accessViewModel: AccessViewModel by activityViewModels()
    /**
     * Holds the purchase request in flight; it is replaced on each access-info update and disposed
     * in onDestroy, so a late result cannot write to the views.
     */
    internal var purchaseDisposable: Disposable? = null

    /**
     * These references are set in createContentView and stay null until then; every use goes
     * through ?., so calls made before inflation do nothing.
     */
    private var buyButton: TvIasActionView? = null
    private var rentButton: TvIasActionView? = null
    private var createAccountButton: TvIasActionView? = null
    private var signInButton: TvIasActionView? = null

    override fun onDestroy() {
        super.onDestroy()
        purchaseDisposable?.dispose()
    }

    private val layoutResourceId: Int
        get() = R.layout.tv_subscription_buy_or_rent

    override val screen: Screen?
        get() = null

    override fun createContentView(container: ViewGroup) {
        // Inflates straight into the container given by the base class, so the findViewById calls
        // below can find the buttons.
        View.inflate(context, layoutResourceId, container)

        buyButton =
            findViewById(R.id.subscription_buy_button)
        rentButton =
            findViewById(R.id.subscription_rent_button)
        createAccountButton =
            findViewById(R.id.subscription_create_account)
        signInButton =
            findViewById(R.id.subscription_sign_in)

        // Bound to viewLifecycleOwner, so updates stop with the view, and a newly created view
        // receives the latest value again.
        accessViewModel.authenticatedLiveData.observe(
            viewLifecycleOwner,
            Observer { authenticated: Boolean ->
                setupForAuthenticationState(
                    authenticated
                )
            })

        accessViewModel.lastTvodAccessLiveData.observe(
            viewLifecycleOwner,
            Observer { tvodAccessInfo ->

                purchaseDisposable?.dispose()
                // Disposing first means only the newest access info can set the title and buttons.
                // A null access info or a null productId returns before any request, after the old
                // request is already disposed.
                purchaseDisposable =
                    VimeoOTTApiClient.PurchaseApiClient
                        .getPurchase(tvodAccessInfo?.productId ?: return@Observer)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { purchase: Purchase?, _: Throwable? ->
                            // A failed request delivers no purchase
                            if (purchase != null) {
                                setupTitle(purchase, tvodAccessInfo)
                                setupForInApps(purchase, tvodAccessInfo)
                            } else {
                                // Only the title reports the failure; the buttons keep whatever
                                // state they already had.
                                setTitle(R.string.general_errors_generic_check_connection_error)
                            }
                        }
            })
    }

    /**
     * Signed-in viewers get the terms notice; signed-out viewers get the TVOD subtitle, or its
     * sign-in-only variant when sign-up is disabled.
     */
    private fun setupForAuthenticationState(authenticated: Boolean) {
        setDescription(
            when {
                authenticated -> VHXApplication.context.getString(
                    R.string.product_terms_and_privacy_notice_text,
                    VHXApplication.context.getString(R.string.general_terms_of_service_text)
                )
                Branded.disableSignUp -> VHXApplication.context.getString(
                    R.string.subscription_start_tvod_subtitle_sign_in_only_text
                )
                else -> VHXApplication.context.getString(
                    R.string.subscription_start_tvod_subtitle_text
                )
            }
        )


        // With sign-up disabled, this method neither shows, hides nor wires the create-account
        // button, so it keeps its state from the layout.
        if (!Branded.disableSignUp) {
            createAccountButton?.let {
                it.visibility = if (!authenticated) View.VISIBLE else View.GONE
                val debounceMillis: Long = TimeUnit.SECONDS.toMillis(1)

                // On mobile the button turns itself unclickable for 1000 ms after a tap, so a
                // quick double tap sends one event; on other devices every tap is forwarded.
                it.setOnClickListener { _ ->

                    if (Device.isMobile()) {
                        it.isClickable = false
                        it.postDelayed({ it.isClickable = true }, debounceMillis)
                    }

                    sendStepEvent("GateFragment.signUpRequested")
                }
            }
        }

        this.signInButton?.let {
            it.visibility = if (!authenticated) View.VISIBLE else View.GONE
            val debounceMillis: Long = TimeUnit.SECONDS.toMillis(1)

            it.setOnClickListener { _ ->
                if (Device.isMobile()) {
                    it.isClickable = false
                    it.postDelayed({ it.isClickable = true }, debounceMillis)
                }

                sendStepEvent("GateFragment.signInRequested")
            }
        }

        when {
            // Focus goes to create-account first, then sign-in, so D-pad navigation starts on a
            // visible button; if neither is visible, focus is left unchanged.
            this.createAccountButton?.visibility == View.VISIBLE ->
                this.createAccountButton?.requestFocus()

            this.signInButton?.visibility == View.VISIBLE ->
                this.signInButton?.requestFocus()
        }
    }

    /**
     * Picks the title format from which products exist: both, buy only or rent only; with neither,
     * the title becomes null.
     */
    internal fun setupTitle(
        purchase: Purchase,
        tvodAccessInfo: TvodAccessInfo?
    ) {
        val buyInApp: BillingProduct? = tvodAccessInfo?.buyInApp
        val rentInApp: BillingProduct? = tvodAccessInfo?.rentInApp
        val title: CharSequence? = when {
            // For example, with a rent price of 3.99 and a buy price of 12.99, minByOrNull over
            // getPriceValue picks the rent product, and its price string fills the format.
            buyInApp != null && rentInApp != null -> {
                VHXApplication.context.getString(
                    R.string.subscription_start_tvod_title_buy_or_rent_text,
                    purchase.name,
                    // The title shows the lower of the rent and buy prices
                    listOfNotNull(rentInApp, buyInApp).minByOrNull { it.getPriceValue() }?.price ?: ""
                )
            }
            buyInApp != null -> {
                VHXApplication.context.getString(
                    R.string.subscription_start_tvod_title_buy_text,
                    purchase.name,
                    buyInApp.price
                )
            }
            rentInApp != null -> {
                VHXApplication.context.getString(
                    R.string.subscription_start_tvod_title_rent_text,
                    purchase.name,
                    rentInApp.price
                )
            }
            else -> null
        }

        // A null title is passed as is when the access info carries no product.
        setTitle(title)
    }

    /**
     * Buy and rent show only when their product exists and the viewer is authenticated at call
     * time; a later authentication change does not update them until the next access info arrives.
     */
    internal fun setupForInApps(
        purchase: Purchase,
        tvodAccessInfo: TvodAccessInfo?
    ) {

        val buyInApp: BillingProduct? = tvodAccessInfo?.buyInApp
        val rentInApp: BillingProduct? = tvodAccessInfo?.rentInApp

        // The title is formatted even without a buy product, but the button is hidden in that case
        // by the visibility check below.
        buyButton?.title = VHXApplication.context.getString(
            R.string.product_buy_text,
            buyInApp?.price
        )

        // Because these buttons need authentication and the sign-in button shows only without it,
        // this method and setupForAuthenticationState do not show both sets together.
        this.buyButton?.isVisible = buyInApp != null &&
                accessViewModel.authenticatedLiveData.value == true

        buyButton?.let {
            val debounceMillis: Long = TimeUnit.SECONDS.toMillis(1)


            it.setOnClickListener { _ ->
                if (Device.isMobile()) {
                    it.isClickable = false
                    it.postDelayed({ it.isClickable = true }, debounceMillis)
                }

                // Records the tapped product with the flag set to true for buying before the event
                // is sent.
                AnalyticsClient.lastTappedInApp(purchase.id, buyInApp, true)
                // The bundle repeats the event name and carries the product id under the
                // subscriptionSku key.
                val data = bundleOf(
                    "GateFragment.stepEvent" to "GateFragment.skuPurchaseRequested",
                    "SubscriptionGateFragment.subscriptionSku" to buyInApp?.id
                )
                sendStepEvent("GateFragment.skuPurchaseRequested", data)
            }
        }

        this.rentButton?.title = VHXApplication.context.getString(
            R.string.product_rent_text,
            rentInApp?.price
        )
        // The disclaimer takes the rental access period in days from the fetched purchase.
        this.rentButton?.description = VHXApplication.context.getString(
            R.string.product_rent_disclaimer_text,
            purchase.rentalAccessPeriodInDays
        )
        this.rentButton?.isVisible = rentInApp != null &&
                accessViewModel.authenticatedLiveData.value == true

        this.rentButton?.let {
            val debounceMillis: Long = TimeUnit.SECONDS.toMillis(1)


            it.setOnClickListener { _ ->
                if (Device.isMobile()) {
                    it.isClickable = false
                    it.postDelayed({ it.isClickable = true }, debounceMillis)
                }

                // Same as the buy path, but the flag is false to mark a rental.
                AnalyticsClient.lastTappedInApp(purchase.id, rentInApp, false)
                val data = bundleOf(
                    "GateFragment.stepEvent" to "GateFragment.skuPurchaseRequested",
                    "SubscriptionGateFragment.subscriptionSku" to rentInApp?.id
                )
                sendStepEvent("GateFragment.skuPurchaseRequested", data)
            }
        }

        when {
            // Buy takes focus before rent; if neither is visible, focus stays where
            // setupForAuthenticationState put it.
            buyButton?.visibility == View.VISIBLE -> buyButton?.requestFocus()
            rentButton?.visibility == View.VISIBLE -> rentButton?.requestFocus()
        }
    }
}
