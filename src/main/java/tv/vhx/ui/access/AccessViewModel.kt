/*
 * Keeps the signed-in customer's access state for the UI and keeps the stored preferences in step
 * with the server. fetchUserInfo chains these steps in order: OAuth token, customer, owned product
 * ids, subscription status. It then stores the customer, sends an authentication event and
 * refreshes My List. updateUserPermissions runs the middle of that chain for a user already logged
 * in. The product and status steps read the customer held in customerLiveData, so fetchCustomer
 * must succeed before they run. verifyTvodAccess and updateSiteConfig separately report TVOD
 * access and SSO state.
 */
package tv.vhx.ui.access

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.PlatformIdentifier
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.billing.BillingViewModel
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.notifications.update.UpdateAppVersionManager
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ExceptionWithCode
import tv.vhx.util.SiteConfiguration

class AccessViewModel: ViewModel() {
    val ssoEnabledLiveData: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Seeded from preferences, so fetchCustomer can return this customer without a network call.
     */
    val customerLiveData: MutableLiveData<Customer?> = MutableLiveData(VHXApplication.preferences.getCustomer())
    val ownedProductIdsLiveData: MutableLiveData<List<Long>?> = MutableLiveData()
    val authenticatedLiveData: MutableLiveData<Boolean> = MutableLiveData(VHXApplication.preferences.isLoggedIn())
    /**
     * Written both by fetchOwnedProductIds (ACTIVE, EXPIRED or NONE) and by
     * updateSubscriptionStatus (ACTIVE or EXPIRED); the later step's value wins.
     */
    val subscriptionStatusLiveData: MutableLiveData<SubscriptionStatus?> = MutableLiveData(VHXApplication.preferences.getSubscriptionStatus())
    val lastTvodAccessLiveData: MutableLiveData<TvodAccessInfo?> = MutableLiveData()

    /**
     * onCleared clears it, which disposes whatever has been added to it.
     */
    val compositeDisposable = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
    }

    /**
     * Stays -1 until updateSiteConfig gets a non-null configuration, then holds wall-clock
     * milliseconds.
     */
    var lastConfigFetchTime = -1L
        private set

    /**
     * Emits true once every step succeeds; an error from any step ends the chain and reaches the
     * subscriber, unless that step's own error handler replaces it.
     */
    fun fetchUserInfo(authViewModel: AuthViewModel) = authViewModel.fetchOauthToken()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap { fetchCustomer() }
        .flatMap { fetchOwnedProductIds() }
        .flatMap { updateSubscriptionStatus() }
        .map {
            // The customer is persisted only after products and status load, and only if one is
            // held.
            customerLiveData.value?.let { customer -> storeCustomer(customer) }

            AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
            authenticatedLiveData.postValue(true)
            true
        }
        // the screens that show My List know the signed-in customer's
        .flatMap { VimeoOTTApiClient.getBrandedProductApiClient().myListManager.refreshMyList().onErrorComplete().toSingleDefault(it) }

    /**
     * Returns NONE without any request when nobody is logged in; unlike fetchUserInfo it sends no
     * analytics and does not mark the user authenticated.
     */
    fun updateUserPermissions(): Single<SubscriptionStatus> {
        return if (VHXApplication.preferences.isLoggedIn()) {
            fetchCustomer()
                .map { storeCustomer(it) }
                .flatMap { fetchOwnedProductIds() }
                .flatMap { updateSubscriptionStatus() }
        } else {
            Single.just(SubscriptionStatus.NONE)
        }
    }

    /**
     * Delegates with the purchase's id and its rental access period, which may be null.
     */
    fun verifyTvodAccess(tvod: Purchase, billingViewModel: BillingViewModel) =
        verifyTvodAccess(tvod.id, tvod.rentalAccessPeriodInDays, billingViewModel)

    /**
     * The outcome always lands in lastTvodAccessLiveData. A failure is stored as a TvodAccessInfo
     * carrying the product id and the error. The returned Disposable belongs to the caller.
     */
    fun verifyTvodAccess(tvodId: Long, rentDurationInDays: Long?, billingViewModel: BillingViewModel): Disposable =
        VimeoOTTApiClient.PurchaseApiClient.access(tvodId)
        .flatMap(AccessViewModelVerifyTvodAccessClosure(tvodId, billingViewModel, rentDurationInDays))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                onError = {
                    lastTvodAccessLiveData.value =
                        TvodAccessInfo(productId = tvodId, loadError = it)
                },
                onSuccess = {
                    lastTvodAccessLiveData.value = it
                }
            )

    /**
     * Does nothing until subscribed. A null configuration skips every side effect, including the
     * timestamp.
     */
    fun updateSiteConfig() = RestClient.publicApiService().getSiteConfig(Branded.siteId.toString())
        .doOnSuccess { siteConfig ->
            siteConfig?.let {
                // The same flag is both persisted and posted, so observers and later app starts
                // agree.
                VHXApplication.preferences.setSsoEnabled(getSsoEnabled(it).also { enabled ->
                    ssoEnabledLiveData.postValue(enabled)
                })
                lastConfigFetchTime = System.currentTimeMillis()
                // The preference changes only when the configuration carries a default; otherwise
                // the earlier value stays.
                it.marketingOptIn?.default?.let {
                    VHXApplication.preferences.setMarketingOptInDefault(it)
                }

                AnalyticsClient.updateIntegrationsSettings(it)
            }
        }

    /**
     * On TV, a context that is not a TvHomeActivity shows nothing and the listener never runs.
     */
    fun showSubscriptionExpiredMessage(context: Context, onDismissListener: (DialogInterface) -> Unit = AccessViewModelNoOpDismiss) {
        when(Device.type) {
            Device.Type.TV -> (context as? TvHomeActivity)?.let { activity ->
                TvFullScreenDialog()
                    .setTitle(R.string.general_renew_message_tv_text)
                    .setNegativeButton(R.string.general_ok_button)
                    .setOnDismissListener(onDismissListener)
                    .show(activity.supportFragmentManager)
            }
            else -> AlertDialog.Builder(context, R.style.ThemedDialog)
                .setMessage(R.string.general_renew_message_text_sign_in_only)
                .setPositiveButton(R.string.general_ok_button, null)
                    .setOnDismissListener(AccessViewModelDismissListener(onDismissListener))
                .show()
        }
    }

    // SSO is on when the site enables it, or when the platform's minimum SSO version is at or below 7.207.1
    private fun getSsoEnabled(siteConfiguration: SiteConfiguration): Boolean {
        // Fire TV is tested first, so its gate takes precedence over the Android TV gate. A
        // platform with no gate yields null, which leaves only the site's sso flag.
        val minSsoVersion = if (Device.isFireTv()) siteConfiguration.versionGates?.get(PlatformIdentifier.FireTv)?.minSsoVersion
            else if (Device.isTv()) siteConfiguration.versionGates?.get(PlatformIdentifier.AndroidTv)?.minSsoVersion
        else siteConfiguration.versionGates?.get(PlatformIdentifier.Android)?.minSsoVersion
        // When sso.enabled is true, the version gate is not consulted.
        return siteConfiguration.sso?.enabled == true ||
            (minSsoVersion != null && !UpdateAppVersionManager.isNewer(minSsoVersion, "7.207.1"))
    }

    /**
     * The id is stored as a string.
     */
    private fun storeCustomer(customer: Customer) {
        VHXApplication.preferences.setCustomer(customer)
        VHXApplication.preferences.setUserEmail(customer.email)
        VHXApplication.preferences.setUserName(customer.name)
        VHXApplication.preferences.setUserId(customer.id.toString())
    }

    private fun fetchCustomer(): Single<Customer> {
        // Once a customer is held, this step makes no request.
        customerLiveData.value?.let { return Single.just(it) }

        // Any failure becomes a CustomerLoadException with code 3; a throwable that is not an
        // Exception leaves the cause null.
        return RestClient.apiServices()
            .fetchCustomer("${VHXApplication.preferences.getV2BaseUrl()}/v2/sites/${Branded.siteId}/me")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { customerLiveData.value = it }
            .onErrorResumeNext { throwable -> Single.error(CustomerLoadException(throwable as? Exception)) }
    }

    private fun fetchOwnedProductIds(): Single<ArrayList<Long>> {
        // Without a customer id the step fails at once with code 7 and makes no request.
        val customerId = customerLiveData.value?.id
            ?: return Single.error(OwnedProductsLoadException(7, "There should be a Customer with an ID at this point", null))

        return RestClient.apiServices()
            .fetchProductIds("${Branded.siteId}", "$customerId")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map { it.productIds }
            .doOnSuccess { productIdsList ->
                ownedProductIdsLiveData.value = productIdsList
                // Read before the status is overwritten below, so EXPIRED applies only to a user
                // who was ACTIVE before.
                val wasSubscribed = VHXApplication.preferences.getSubscriptionStatus() == SubscriptionStatus.ACTIVE
                // Example: ids [Branded.productId, 12] give ACTIVE. Ids [12] give EXPIRED if the
                // stored status was ACTIVE, and NONE otherwise.
                val isSubscribed = productIdsList.any { it == Branded.productId }
                // The pending receipt is cleared once the server lists its product as owned.
                if (productIdsList.contains(VHXApplication.preferences.getUnsentProductId())) {
                    VHXApplication.preferences.setUnsentReceiptData(null, null)
                }
                VHXApplication.preferences.setSubscriptionStatus(
                    (if (isSubscribed) SubscriptionStatus.ACTIVE
                    else if (wasSubscribed) SubscriptionStatus.EXPIRED
                    else SubscriptionStatus.NONE).also { subscriptionStatus ->
                        subscriptionStatusLiveData.postValue(subscriptionStatus)
                    }
                )
                // Every other owned id is granted purchase access; ids absent from the list are
                // not revoked here.
                productIdsList
                    .filter { it != Branded.productId }
                    .forEach { VHXApplication.preferences.setPurchaseAccess(it, true) }
            }
            .onErrorResumeNext(AccessViewModelFetchOwnedProductIdsClosure3)
    }

    /**
     * A successful check yields only ACTIVE or EXPIRED, never NONE, and replaces the status set by
     * fetchOwnedProductIds. With no customer the email sent is empty.
     */
    private fun updateSubscriptionStatus(): Single<SubscriptionStatus> =
        RestClient.publicApiService().checkCustomerStatus(customerLiveData.value?.email ?: "")
            .map { customer ->
                (if (customer.isSubscribed()) SubscriptionStatus.ACTIVE
                else SubscriptionStatus.EXPIRED).also { status ->
                    VHXApplication.preferences.setSubscriptionStatus(status)
                    subscriptionStatusLiveData.postValue(status)
                    // The subscription platform is saved together with the status.
                    VHXApplication.preferences.setSubscriptionPlatform(customer.getPlatform())
                }
            }
            .onErrorResumeNext(AccessViewModelUpdateSubscriptionStatusClosure2)

    /**
     * Carries fixed code 3.
     */
    class CustomerLoadException(cause: Exception?) : ExceptionWithCode(3, "Failed to load customer", cause)
    /**
     * Defaults to code 4; fetchOwnedProductIds passes 7 when no customer id is available.
     */
    class OwnedProductsLoadException(code: Int = 4, message: String, cause: Exception?) : ExceptionWithCode(code, message, cause)

    companion object {
        // Given in minutes, while lastConfigFetchTime is in milliseconds, so comparing the two
        // needs a conversion.
        const val CONFIG_RELOAD_PERIOD_MINUTES = 10
    }
}
