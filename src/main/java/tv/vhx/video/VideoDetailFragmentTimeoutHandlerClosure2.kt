package tv.vhx.video

import android.os.Handler

internal object VideoDetailFragmentTimeoutHandlerClosure2: () -> Handler {

    // region Function
    override fun invoke(): Handler {
        return Handler()
    }
    // endregion

}
