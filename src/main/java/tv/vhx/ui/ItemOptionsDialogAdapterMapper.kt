/*
 * Builds the options adapter once an item's download status arrives, taking the item id, option
 * list and dialog from the loader that created it.
 */
package tv.vhx.ui

import io.reactivex.functions.Function

import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.util.download.manager.productApiClient

internal class ItemOptionsDialogAdapterMapper(
    private val parent: ItemOptionsDialogAdapterLoader,
    private val item: Item
) : Function<DownloadStatus, ItemOptionsDialog.ItemOptionsAdapter> {
    override fun apply(downloadStatus: DownloadStatus): ItemOptionsDialog.ItemOptionsAdapter {
        // Checked each time a status is mapped, so the adapter shows the my-list state at that
        // moment.
        val onMyList = productApiClient.myListManager.isOnMyList(parent.itemId)
        val list = parent.availableOptions
        val dialog = parent.dialog
        // Dismisses the dialog before passing on the chosen option; if no callback is set, a
        // selection only closes the dialog.
        val itemSelectedListener: (ItemOptionsDialog.Option<*>) -> Unit = {
            dialog.dismiss()
            dialog.onOptionSelectedCallback?.invoke(it)
        }
        return ItemOptionsDialog.ItemOptionsAdapter(
            item = item,
            isOnMyList = onMyList,
            downloadStatus = downloadStatus,
            availableOptions = list,
            itemSelectedListener = itemSelectedListener
        )
    }
}
