package tv.vhx.extension

import android.view.View

/**
 * The start of a fade-in: the view becomes visible.
 */
class ViewAnimationExtensionsFadeInStart(private val view: View) : Runnable {
    override fun run() {
        view.visibility = View.VISIBLE
    }
}
