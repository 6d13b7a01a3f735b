/*
 * Turns a loaded item into a single that emits the dialog's adapter, by fetching the item's
 * download status asynchronously and mapping it with this loader's id, options and dialog.
 */
package tv.vhx.ui

import io.reactivex.SingleSource
import io.reactivex.functions.Function

import tv.vhx.api.models.item.Item
import tv.vhx.util.download.asyncDownloadStatus

internal class ItemOptionsDialogAdapterLoader(
    val itemId: Long,
    val availableOptions: List<ItemOptionsDialog.Option<*>>,
    val dialog: ItemOptionsDialog
) : Function<Item, SingleSource<out ItemOptionsDialog.ItemOptionsAdapter>> {
    override fun apply(item: Item): SingleSource<out ItemOptionsDialog.ItemOptionsAdapter> {
        // The mapper gets this loader, so it reads the loader's current fields when it runs.
        return item.asyncDownloadStatus
            .map(ItemOptionsDialogAdapterMapper(this, item))
    }
}
