/*
 * Base for the access gates. Subclasses fill the shared layout's title, message and buttons, while
 * this class runs the sign-in and purchase flows behind them. Sign-in stores credentials in the
 * per-gate AuthViewModel, then calls AccessViewModel.fetchUserInfo and closes the gate on success.
 * A purchase goes through BillingViewModel.buy and then associatePendingReceipt before closing. On
 * TV, child step fragments report choices as fragment results under STEP_EVENT, which onStepEvent
 * dispatches, and Rx work lives in compositeDisposable until the view is destroyed.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.PurchaseResult
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.stackTag
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.utils.BaseTvActivity
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.signin.TvSignInOptionsStepFragment
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepFragment

/**
 * A gate over the app's screens (in gate_container): a title, a message, up to two actions and a
 * close button. Each gate is one step of getting access: signing in, subscribing, buying.
 */
abstract class GateFragment : BaseFragment() {

    /**
     * Access and billing state are shared with the activity. The auth model is scoped to this
     * gate, so its credentials and token go when the gate is destroyed.
     */
    protected val accessViewModel by activityViewModels<AccessViewModel>()
    protected val billingViewModel by activityViewModels<BillingViewModel>()
    protected val authViewModel by viewModels<AuthViewModel>()
    /**
     * Cleared, not disposed, in onDestroyView, so it can be reused if the view is created again.
     */
    protected val compositeDisposable = CompositeDisposable()

    /**
     * These views are looked up on each access rather than cached.
     */
    protected val titleView: TextView? get() = findViewById(R.id.gate_title)
    protected val messageView: TextView? get() = findViewById(R.id.gate_message)
    protected val primaryButton: Button? get() = findViewById(R.id.gate_primary_button)
    protected val secondaryButton: Button? get() = findViewById(R.id.gate_secondary_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered on the child manager with this fragment as owner, so step results are
        // delivered only while the gate is at least started.
        childFragmentManager.setFragmentResultListener(STEP_EVENT, this) { _, data -> onStepEvent(data) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, R.layout.fragment_gate, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findViewById<View>(R.id.gate_close_button)?.setOnClickListener { close() }
    }

    override fun onDestroyView() {
        // Stops pending requests from touching views that are about to go.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /** Takes the gate away, on TV with the gates that opened it. */
    fun close() {
        // Popping after state is saved would throw, so in that case, or when not added, the gate
        // stays.
        if (isAdded && !parentFragmentManager.isStateSaved) {
            // Pops down to and including the entry named by OPENED_BY, or by this gate's own
            // stackTag when that is unset.
            parentFragmentManager.popBackStackImmediate(arguments?.getString(OPENED_BY) ?: stackTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /** Shows the next step of getting access in place of this gate (on TV over it: the screen below shows again only once the last is closed). */
    protected fun openGate(gate: GateFragment) {
        val homeActivity = homeActivity
        val tvHomeActivity = activity as? TvHomeActivity
        // Off TV this gate closes before the next opens. On TV the next gate inherits OPENED_BY,
        // which is the first gate's tag: if gate A opens B and B opens C, both B and C carry A, so
        // closing C pops all three.
        if (tvHomeActivity == null) close()
        else gate.arguments = (gate.arguments ?: Bundle()).apply { putString(OPENED_BY, arguments?.getString(OPENED_BY) ?: stackTag) }
        // Each call shows the gate only when its activity is present.
        homeActivity?.showGateFragment(gate)
        tvHomeActivity?.navigateToFragment(gate)
    }

    /** On TV: shows [step] over the gate; what the customer asks for there comes back to [onStepEvent]. */
    protected fun showStep(step: StepFragment) {
        // Replace keeps at most one step in the container.
        childFragmentManager.beginTransaction().replace(R.id.gate_step_container, step).commit()
    }

    /**
     * Does nothing when no step is shown.
     */
    private fun removeStep() {
        childFragmentManager.findFragmentById(R.id.gate_step_container)?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
    }

    private fun onStepEvent(data: Bundle) {
        // The event's name travels under the same key as the result.
        when (data.getString(STEP_EVENT)) {
            "GateFragment.signUpRequested" -> showStep(TvSignUpStepFragment())
            "GateFragment.signInRequested" -> showStep(TvSignInOptionsStepFragment.newInstance())
            "GateFragment.signInEmailPasswordRequested" -> {
                removeStep()
                // The form appears under the removed step.
                showSignIn()
            }
            "GateFragment.skuPurchaseRequested" -> accessViewModel.lastTvodAccessLiveData.value?.let { info ->
                val sku = data.getString("SubscriptionGateFragment.subscriptionSku")
                // Nothing happens, and the step stays, when there is no TVOD access info or the
                // SKU matches neither its buy nor its rent product.
                listOfNotNull(info.buyInApp, info.rentInApp).find { it.id == sku }?.let {
                    removeStep()
                    purchase(it, info.productId) {
                        // Added to the access model's disposables so the check outlives this gate,
                        // which closes right after onAssociated.
                        accessViewModel.verifyTvodAccess(info.productId, info.rentDurationInDays, billingViewModel)
                            .addTo(accessViewModel.compositeDisposable)
                    }
                }
            }
            "AuthGateFragment.oauthTokenReceived" -> fetchUserInfo()
        }
    }

    /** The e-mail and password sign-in. */
    protected fun showSignIn() {
        titleView?.setText(R.string.gate_sign_in_title_text)
        findViewById<View>(R.id.gate_email_field)?.isVisible = true
        findViewById<View>(R.id.gate_password_field)?.isVisible = true
        primaryButton?.show(getString(R.string.gate_sign_in_button)) { signIn() }
        // Sign-in uses only the primary button.
        secondaryButton?.isVisible = false
    }

    private fun signIn() {
        // The e-mail is trimmed but the password is not, so spaces in a password are kept.
        val email = findViewById<EditText>(R.id.gate_email_field)?.text?.toString()?.trim().orEmpty()
        val password = findViewById<EditText>(R.id.gate_password_field)?.text?.toString().orEmpty()
        // No request is made when either field is empty.
        if (email.isEmpty() || password.isEmpty()) {
            showMessage(R.string.gate_sign_in_missing_fields_error)
            return
        }
        view?.hideKeyboard()
        authViewModel.setCredentials(email, password)
        fetchUserInfo()
    }

    /** Signs the customer in with the token of [authViewModel], then closes the gate. */
    private fun fetchUserInfo() {
        // Progress stays on after success, since the gate closes. The activity references are read
        // before close() removes the fragment.
        showProgress(true)
        // Receives authViewModel, so sign-in draws on whatever credentials or token it holds.
        accessViewModel.fetchUserInfo(authViewModel)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    showProgress(false)
                    showMessage(R.string.gate_sign_in_failed_error)
                },
                onSuccess = {
                    val homeActivity = homeActivity
                    val tvActivity = activity as? BaseTvActivity
                    close()
                    homeActivity?.onSignInCompleted()
                    tvActivity?.updatePermission()
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Buys the store product for the VHX product, sends the receipt to the VHX API, then closes the gate.
     */
    protected fun purchase(product: BillingProduct, productId: Long, onAssociated: () -> Unit = {}) {
        // Without an activity, nothing starts and no progress is shown.
        val activity = activity ?: return
        showProgress(true)
        billingViewModel.buy(activity, product.id, productId)
            .subscribeBy(
                onError = { onPurchaseFailed(R.string.gate_purchase_failed_error) },
                onSuccess = { result ->
                    when (result.type) {
                        // Only a successful purchase goes on to association. A pending one shows
                        // the pending text as the message, and a canceled one just stops progress
                        // without any message.
                        PurchaseResult.Type.SUCCESS -> associate(onAssociated)
                        PurchaseResult.Type.PENDING -> onPurchaseFailed(R.string.subscription_tvod_purchase_pending_button)
                        PurchaseResult.Type.CANCELED -> showProgress(false)
                        PurchaseResult.Type.ERROR -> onPurchaseFailed(R.string.gate_purchase_failed_error)
                    }
                }
            )
            .addTo(compositeDisposable)
    }

    protected fun associate(onAssociated: () -> Unit = {}) {
        showProgress(true)
        // On success, onAssociated runs before close(); on failure, the gate stays open with an
        // error.
        billingViewModel.associatePendingReceipt()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { onPurchaseFailed(R.string.gate_purchase_association_failed_error) },
                onSuccess = {
                    onAssociated()
                    close()
                }
            )
            .addTo(compositeDisposable)
    }

    private fun onPurchaseFailed(@StringRes message: Int) {
        showProgress(false)
        showMessage(message)
    }

    /**
     * Disabling both buttons while a request runs stops a second tap from starting another.
     */
    protected fun showProgress(inProgress: Boolean) {
        findViewById<View>(R.id.gate_progress)?.isVisible = inProgress
        primaryButton?.isEnabled = !inProgress
        secondaryButton?.isEnabled = !inProgress
    }

    protected fun showMessage(@StringRes message: Int) {
        messageView?.setText(message)
    }

    protected fun Button.show(text: CharSequence, onClick: () -> Unit) {
        this.text = text
        isVisible = true
        // Replaces any click action set earlier on the button.
        setOnClickListener { onClick() }
    }

    companion object {
        /** The fragment result a gate's step sends, with the event's name under the same key. */
        const val STEP_EVENT = "GateFragment.stepEvent"
        /**
         * On TV, holds the stack tag of the first gate in a chain.
         */
        private const val OPENED_BY = "GateFragment.openedBy"
    }
}
