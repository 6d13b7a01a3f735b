package tv.vhx.ui.access
import android.os.Bundle
import android.view.View
import tv.vhx.R
import tv.vhx.util.Branded

/**
 * The subscription gate for a signed-in customer without a subscription: the product's monthly and
 * yearly subscriptions as the store offers them; a purchase is sent to the VHX API for the customer.
 */
class SubscriptionGateFragment : GateFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleView?.text = getString(R.string.gate_subscription_title_text, Branded.appName)
        showMessage(R.string.gate_subscription_unavailable_text)
        billingViewModel.subscriptionsLiveData.observe(viewLifecycleOwner) { products ->
            products.monthly?.let { primaryButton?.show(getString(R.string.gate_subscribe_monthly_button, it.price)) { purchase(it, Branded.productId) } }
            products.yearly?.let { secondaryButton?.show(getString(R.string.gate_subscribe_yearly_button, it.price)) { purchase(it, Branded.productId) } }
            if (products.monthly != null || products.yearly != null) {
                showMessage(R.string.gate_subscription_message_text)
            }
        }
    }
}
