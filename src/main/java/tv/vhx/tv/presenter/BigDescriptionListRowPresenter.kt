package tv.vhx.tv.presenter

import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import tv.vhx.R
import tv.vhx.extension.setPadding

/**
 * A [ListRowPresenter] that uses a row header (the row title above a row of cards) with a larger description text size
 */
class BigDescriptionListRowPresenter : NoShadowListRowPresenter() {

    companion object {
        private const val DESCRIPTION_TEXT_SIZE_SP = 22F
    }

    init {
        // This runs after the NoShadowListRowPresenter init, so it replaces the header presenter
        // set there.
        headerPresenter = BigDescriptionHeaderPresenter()
    }

    /**
     * A [RowHeaderPresenter] that uses slightly larger text size for the row header
     */
    private class BigDescriptionHeaderPresenter : NoAlphaRowHeaderPresenter() {

        override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
            // Get the view holder from the super class
            val viewHolder = super.onCreateViewHolder(parent)

            // Modify the properties of the header view
            val headerView = viewHolder.view.findViewById<TextView>(R.id.row_header_description)
            // The description view may be absent from the header layout, in which case nothing is
            // changed.
            headerView?.apply {
                // Update top padding
                val paddingTop = resources.getDimensionPixelSize(R.dimen.margin_16dp) / 2
                setPadding(top = paddingTop)

                // Update text size
                textSize = DESCRIPTION_TEXT_SIZE_SP
            }

            return viewHolder
        }
    }
}
