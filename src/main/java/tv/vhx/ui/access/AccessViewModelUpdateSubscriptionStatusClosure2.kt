package tv.vhx.ui.access

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.functions.Function

import tv.vhx.VHXApplication

// Falls back to the locally stored subscription status when the request fails.
object AccessViewModelUpdateSubscriptionStatusClosure2: Function<Throwable, SingleSource<out SubscriptionStatus>> {
    override fun apply(it: Throwable): SingleSource<out SubscriptionStatus> {
        // Every error of any type is swallowed here, so subscribers never see this request fail.
        return Single.just(VHXApplication.preferences.subscriptionStatus)
    }
}
