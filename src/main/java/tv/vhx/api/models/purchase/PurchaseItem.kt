/*
 * Room row linking a purchase to one item, with an item_type that defaults to "video"; the
 * composite key of purchase_id and item_id allows one row per pair.
 */
package tv.vhx.api.models.purchase

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity

@Keep
@Entity(tableName = "purchase_info", primaryKeys = ["purchase_id", "item_id"])
data class PurchaseItem(
    @ColumnInfo(name = "purchase_id") val purchaseId: Long,
    @ColumnInfo(name = "item_id") val itemId: Long,
    @ColumnInfo(name = "item_type") val itemType: String = VIDEO
) {
    companion object {
        const val VIDEO = "video"
    }
}
