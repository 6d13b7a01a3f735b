package tv.vhx.ui.access
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.TvBuyOrRentStepFragment
import tv.vhx.util.Device

/**
 * The gate to buy or rent a TVOD product, shown over its page: the store's buy and rent offers; a
 * purchase is sent to the VHX API, and the product's access is checked again.
 */
class TvodGateFragment : GateFragment() {

    private val tvodAccessInfo: TvodAccessInfo?
        get() = arguments?.getParcelable(TVOD_ACCESS_INFO_ARG)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Device.isTv()) return showStep(TvBuyOrRentStepFragment())
        val info = tvodAccessInfo ?: return close()
        titleView?.text = info.getLabel()
        info.buyInApp?.let { primaryButton?.show(getString(R.string.product_buy_text, it.price)) { purchase(it, info.productId) { verifyAccess(info) } } }
        info.rentInApp?.let { secondaryButton?.show(getString(R.string.product_rent_text, it.price)) { purchase(it, info.productId) { verifyAccess(info) } } }
        if (!info.availableToPurchase) {
            showMessage(R.string.product_purchase_unavailable_text)
        }
    }

    private fun verifyAccess(info: TvodAccessInfo) {
        accessViewModel.verifyTvodAccess(info.productId, info.rentDurationInDays, billingViewModel)
            .addTo(accessViewModel.compositeDisposable)
    }

    companion object {
        private const val TVOD_ACCESS_INFO_ARG = "TvodGateFragment.tvodAccessInfo"

        fun newInstance(tvodAccessInfo: TvodAccessInfo) = TvodGateFragment().apply {
            arguments = bundleOf(TVOD_ACCESS_INFO_ARG to tvodAccessInfo)
        }
    }
}
