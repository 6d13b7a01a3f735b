/*
 * Text view that keeps an HTML description collapsed to its max lines and expands it on tap.
 * Expanding saves the current maxLines and lifts the limit; collapsing restores it. Each change
 * rebuilds the text, so a forced trailing ellipsis appears only while collapsed.
 */
package tv.vhx.util.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

/**
 * A description shown in its collapsed lines until tapped, then in full until
 * [resetDescriptionView]; or always in full while [alwaysExpanded]. Its listener hears each change.
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        private const val ELLIPSIS = "\u2026"
    }

    /**
     * Setting it expands or collapses the text at once, but it does not call the state listener.
     */
    var alwaysExpanded = false
        set(value) {
            field = value
            showExpanded(value)
        }

    private var expanded = false

    /**
     * The line limit to restore on collapse, saved when expanding; a non-positive maxLines is
     * saved as no limit.
     */
    private var collapsedMaxLines = Int.MAX_VALUE

    private var ellipsizeAlways = false

    private var description: CharSequence = ""

    private var onViewStateChange: ((Boolean) -> Unit)? = null

    init {
        ellipsize = TextUtils.TruncateAt.END
        setOnClickListener {
            // A tap only expands, and only when some text is hidden; collapsing needs
            // resetDescriptionView.
            if (!expanded && hasHiddenText()) {
                showExpanded(true)
                onViewStateChange?.invoke(true)
            }
        }
    }

    fun setDescriptionHtml(html: String?) {
        // Null HTML becomes empty text. Trailing whitespace, such as the newlines that HTML
        // paragraphs add, is trimmed so it takes no extra lines.
        description = HtmlCompat.fromHtml(html.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).trimEnd()
        showDescription()
    }

    /**
     * Ends the collapsed description with an ellipsis even when it fits, as there is more to see.
     */
    fun setEllipsizeAlways(ellipsizeAlways: Boolean) {
        this.ellipsizeAlways = ellipsizeAlways
        showDescription()
    }

    fun setOnViewStateChange(onViewStateChange: (Boolean) -> Unit) {
        this.onViewStateChange = onViewStateChange
    }

    /**
     * Collapses the description.
     */
    fun resetDescriptionView() {
        if (expanded) {
            showExpanded(false)
            onViewStateChange?.invoke(false)
        }
    }

    private fun showExpanded(expanded: Boolean) {
        // Calling it with the current state does nothing, so collapsedMaxLines is never
        // overwritten with the unlimited value.
        if (expanded == this.expanded) return
        if (expanded) {
            collapsedMaxLines = if (maxLines > 0) maxLines else Int.MAX_VALUE
            maxLines = Int.MAX_VALUE
        } else {
            maxLines = collapsedMaxLines
        }
        this.expanded = expanded
        showDescription()
    }

    private fun showDescription() {
        text = if (ellipsizeAlways && !expanded) TextUtils.concat(description, ELLIPSIS) else description
    }

    /**
     * Text counts as hidden when the ellipsis is forced or the last laid-out line was truncated;
     * before layout this is false unless the ellipsis is forced.
     */
    private fun hasHiddenText(): Boolean =
        ellipsizeAlways || layout?.let { it.lineCount > 0 && it.getEllipsisCount(it.lineCount - 1) > 0 } == true
}
