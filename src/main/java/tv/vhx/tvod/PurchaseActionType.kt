/*
 * Two purchase events: a tapped item with its view, or a network error.
 */
package tv.vhx.tvod

import android.view.View
import tv.vhx.api.models.item.Item

sealed class PurchaseActionType {
    class SelectedItem(val view: View, val item: Item) : PurchaseActionType()
    object NetworkError: PurchaseActionType()
}
