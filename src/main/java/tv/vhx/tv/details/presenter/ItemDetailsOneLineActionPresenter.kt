/*
 * Inflates a one-line action button and binds an Action's first label and icon to it.
 */
package tv.vhx.tv.details.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.leanback.widget.Action
import androidx.leanback.widget.Presenter
import tv.vhx.R

/**
 * An action of the details overview row as one line: its icon and its label.
 */
class ItemDetailsOneLineActionPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.lb_action_1_line, parent, false))

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Any item that is not an Action makes this cast throw.
        val action = item as Action
        (viewHolder.view as Button).apply {
            text = action.label1
            // The icon goes on the left of the label, at its intrinsic size.
            setCompoundDrawablesWithIntrinsicBounds(action.icon, null, null, null)
        }
    }

    /**
     * Nothing was attached in bind, so there is nothing to release.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {}
}
