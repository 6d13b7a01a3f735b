package tv.vhx.ui.access

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.billing.BillingProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.PurchaseResult
import tv.vhx.extension.stackTag

/**
 * A gate over the app's screens (in gate_container): a title, a message, up to two actions and a
 * close button. Each gate is one step of getting access: signing in, subscribing, buying.
 */
abstract class GateFragment : BaseFragment() {

    protected val accessViewModel by activityViewModels<AccessViewModel>()
    protected val billingViewModel by activityViewModels<BillingViewModel>()
    protected val compositeDisposable = CompositeDisposable()

    protected val titleView: TextView? get() = findViewById(R.id.gate_title)
    protected val messageView: TextView? get() = findViewById(R.id.gate_message)
    protected val primaryButton: Button? get() = findViewById(R.id.gate_primary_button)
    protected val secondaryButton: Button? get() = findViewById(R.id.gate_secondary_button)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflate(inflater, R.layout.fragment_gate, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findViewById<View>(R.id.gate_close_button)?.setOnClickListener { close() }
    }

    override fun onDestroyView() {
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /** Takes the gate away. */
    fun close() {
        if (isAdded && !parentFragmentManager.isStateSaved) {
            parentFragmentManager.popBackStackImmediate(stackTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /** Shows the next step of getting access in place of this gate. */
    protected fun openGate(gate: GateFragment) {
        val homeActivity = homeActivity
        close()
        homeActivity?.showGateFragment(gate)
    }

    /**
     * Buys the store product for the VHX product, sends the receipt to the VHX API, then closes the gate.
     */
    protected fun purchase(product: BillingProduct, productId: Long, onAssociated: () -> Unit = {}) {
        val activity = activity ?: return
        showProgress(true)
        billingViewModel.buy(activity, product.id, productId)
            .subscribeBy(
                onError = { onPurchaseFailed(R.string.gate_purchase_failed_error) },
                onSuccess = { result ->
                    when (result.type) {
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
        setOnClickListener { onClick() }
    }
}
