package tv.vhx.tv.presenter

import android.content.Context
import android.content.res.ColorStateList
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import androidx.leanback.widget.RowHeaderView
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A [RowHeaderPresenter] that doesn't use alpha value for text when row is selected/unselected
 */
open class NoAlphaRowHeaderPresenter : RowHeaderPresenter() {

    /**
     * This is cached from the first context it is computed with and reused by later view holders.
     */
    private var titleColor: ColorStateList? = null

    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
        val viewHolder = super.onCreateViewHolder(parent)

        with(viewHolder.view.findViewById(R.id.row_header) as RowHeaderView?) {
            // With a null parent or a missing header view, no color is set.
            parent?.context?.let {
                this?.setTextColor(getTitleColor(it))
            }
        }

        return viewHolder
    }

    private fun getTitleColor(context: Context): ColorStateList {
        var color = titleColor
        if (color == null) {
            color = ColorStateList.valueOf(
                ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)
            )
            titleColor = color
        }
        return color
    }

    /**
     * This is left empty so the header text keeps full opacity at every select level.
     */
    override fun onSelectLevelChanged(vh: ViewHolder?) {
        // We override this so the text is not greyed out when row selection changes
    }
}
