package tv.vhx.tv.details

import io.reactivex.functions.Consumer

/**
 * Discards every Throwable it receives, so errors routed here pass without effect.
 */
internal object TvItemDetailsFragmentRefreshPurchaseAccessClosure1x2 : Consumer<Throwable> {
    override fun accept(exception: Throwable) {
        // Errors are ignored
    }
}
