/*
 * Detail adapter for one video. It keeps the overview row added by the base class and shows or
 * hides the buy-or-rent action from a settable label.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.PresenterSelector

import tv.vhx.api.models.video.Video
import tv.vhx.tv.details.ItemDetailsOverviewRow

class TvVideoDetailAdapter(
    video: Video,
    presenterSelector: PresenterSelector,
    insidePurchase: Boolean
) : TvItemDetailsAdapter(
    item = video,
    presenterSelector = presenterSelector,
    insidePurchase = insidePurchase
) {

    var purchaseButtonText: String? = null
        set(value) {
            field = value
            // Null leaves the action as it is. A blank string hides the action, and any other text
            // shows it with that label.
            if (value != null) {
                val actionVisible = value.isNotBlank()
                detailsOverviewRow.setActionVisibility(
                ItemDetailsOverviewRow.ActionType.BUY_OR_RENT(value),
                    actionVisible
                )
            }
        }

    init {
        detailsOverviewRow.notifyActionsChanged()

        // This loader never emits, so a page request on this adapter never completes.
        super.dataSource = (
            NeverLoadingPageLoader
        )
    }
}
