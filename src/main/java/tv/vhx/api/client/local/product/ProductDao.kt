/*
 * Caches products by id with replace-on-conflict saves; get returns a Single, while the other
 * calls run blocking.
 */
package tv.vhx.api.client.local.product

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.Product

@Dao
interface ProductDao {
    @Query("DELETE FROM products")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun save(vararg products: Product)

    /**
     * When no row matches productId, Room's Single fails with EmptyResultSetException rather than
     * emitting null.
     */
    @Query("SELECT * FROM products WHERE id=:productId")
    fun get(productId: Long): Single<Product?>

    @Query("SELECT * FROM products")
    fun all(): List<Product?>

    @Query("DELETE FROM products WHERE id=:productId")
    fun delete(productId: Long)
}
