/*
 * Wraps the row's views and turns taps on its buttons into Action values passed to
 * onActionListener, which a session sets and clears. A button's title decides its visibility: null
 * hides it.
 */
package tv.vhx.notifications

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/**
 * The notification row of Browse: a message, a positive and an optional negative button, and a close button.
 */
class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    enum class Action {
        POSITIVE,
        NEGATIVE,
        CLOSE
    }

    /**
     * !! fails at construction if the layout lacks these views; the close button is optional.
     */
    private val titleView: TextView = itemView.findViewById(R.id.notification_title)!!
    private val positiveButton: TextView = itemView.findViewById(R.id.notification_positive_button)!!
    private val negativeButton: TextView = itemView.findViewById(R.id.notification_negative_button)!!

    /**
     * Null between sessions, so taps then do nothing.
     */
    internal var onActionListener: ((Action) -> Unit)? = null

    var title: String?
        get() = titleView.text?.toString()
        set(value) {
            titleView.text = value
        }

    var positiveButtonTitle: String?
        get() = positiveButton.text?.toString()
        set(value) = setButtonTitle(positiveButton, value)

    var negativeButtonTitle: String?
        get() = negativeButton.text?.toString()
        set(value) = setButtonTitle(negativeButton, value)

    init {
        positiveButton.setOnClickListener { onActionListener?.invoke(Action.POSITIVE) }
        negativeButton.setOnClickListener { onActionListener?.invoke(Action.NEGATIVE) }
        itemView.findViewById<View>(R.id.notification_close_button)?.setOnClickListener { onActionListener?.invoke(Action.CLOSE) }
    }

    private fun setButtonTitle(button: TextView, value: String?) {
        button.text = value
        // An empty string still shows the button; only null hides it.
        button.isVisible = value != null
    }
}
