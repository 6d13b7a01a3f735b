/*
 * Sets up a four-column leanback vertical grid with an extra-small focus zoom and no focus
 * dimming. It pads each grid's top by 20% of the screen height, for example 216 px on a 1080 px
 * display.
 */
package tv.vhx.tv.utils

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.extension.setPadding

class TvCustomTopPaddingGridPresenter : VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL, false) {

    init {
        numberOfColumns = NUM_COLUMNS
    }

    override fun initializeGridViewHolder(vh: VerticalGridPresenter.ViewHolder?) {
        super.initializeGridViewHolder(vh)
        vh?.gridView?.apply {
            val displayMetrics = resources.displayMetrics
            setPadding(top = (displayMetrics.heightPixels * 0.2).toInt())
        }
    }

    companion object {
        const val NUM_COLUMNS = 4
    }
}
