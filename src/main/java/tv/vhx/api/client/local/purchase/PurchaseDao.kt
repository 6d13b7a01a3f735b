/*
 * A Room DAO for stored purchases. expired returns rentals that are past expiresAt or, when
 * expiresAt is null, more than expiresInDays days past lastApiSync.
 */
@file:JvmName("PurchaseDaoKt")

package tv.vhx.api.client.local.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.purchase.Purchase

/**
 * Milliseconds in one day: 24 × 60 × 60 × 1000.
 */
const val DAY_MILLIS = 86400000

@Dao
interface PurchaseDao {
    @Query("DELETE FROM purchases")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun save(vararg purchases: Purchase)

    @Query("SELECT * FROM purchases WHERE id=:purchaseId")
    fun get(purchaseId: Long): Single<Purchase>

    @Query("DELETE FROM purchases WHERE id=:purchaseId")
    fun delete(purchaseId: Long)

    /**
     * Example: a rental synced at 0 with expiresInDays 2 and no expiresAt is expired once now
     * exceeds 172800000.
     */
    @Query(
        "SELECT * FROM purchases WHERE purchaseType='rental' AND ((expiresAt IS NOT NULL AND expiresAt < :now)" +
            " OR (expiresAt IS NULL AND lastApiSync + expiresInDays * $DAY_MILLIS < :now))"
    )
    fun expired(now: Long): Single<List<Purchase>>
}
