/*
 * Stores purchase items in the purchase_info table and lists them by purchase_id or item_id, each
 * as a Single of a list.
 */
package tv.vhx.api.client.local.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.purchase.PurchaseItem

@Dao
interface PurchaseItemDao {
    @Query("DELETE FROM purchase_info")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun saveItems(vararg purchaseItem: PurchaseItem)

    /**
     * Emits an empty list, not an error, when no item belongs to the purchase.
     */
    @Query("SELECT * FROM purchase_info WHERE purchase_id=:purchaseId")
    fun getForPurchase(purchaseId: Long): Single<List<PurchaseItem>>

    @Query("SELECT * FROM purchase_info WHERE item_id=:itemId")
    fun getForItem(itemId: Long): Single<List<PurchaseItem>>
}
