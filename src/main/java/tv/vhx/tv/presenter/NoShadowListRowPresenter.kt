/*
 * Leanback list row with extra-small focus zoom, no select dimming and a header presenter without
 * alpha.
 */
package tv.vhx.tv.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRowPresenter

open class NoShadowListRowPresenter : ListRowPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL) {
    init {
        selectEffectEnabled = false
        headerPresenter = NoAlphaRowHeaderPresenter()
    }
}
