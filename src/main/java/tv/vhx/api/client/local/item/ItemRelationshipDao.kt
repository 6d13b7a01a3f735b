/*
 * Room access to the item_relationships table: wipe it, upsert relationships, and read the
 * children of one parent ordered by their stored position.
 */
package tv.vhx.api.client.local.item

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import tv.vhx.api.models.item.ItemRelationship

@Dao
interface ItemRelationshipDao {
    @Query("DELETE FROM item_relationships")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun save(vararg relationships: ItemRelationship)

    /**
     * Unlike the Rx queries, this runs synchronously on the calling thread. A parent with no
     * children gives an empty list.
     */
    @Query("SELECT * FROM item_relationships WHERE parent_id=:parentId ORDER BY position")
    fun getForParent(parentId: Long): List<ItemRelationship>
}
