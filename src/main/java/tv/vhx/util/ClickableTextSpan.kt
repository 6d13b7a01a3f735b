package tv.vhx.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A span of text that runs [onClick] when tapped, shown as the text around it.
 */
class ClickableTextSpan(private val onClick: () -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) = onClick()

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
