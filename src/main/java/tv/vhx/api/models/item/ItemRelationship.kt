package tv.vhx.api.models.item

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The place of an item ([itemId] of [itemType]) in the stored items of a parent collection.
 */
@Entity(tableName = "item_relationships", primaryKeys = ["parent_id", "item_id", "item_type"])
data class ItemRelationship(
    @ColumnInfo(name = "parent_id") var parentId: Long = 0,
    @ColumnInfo(name = "item_id") var itemId: Long = 0,
    @ColumnInfo(name = "item_type") var itemType: String = "",
    var position: Int = 0
)
