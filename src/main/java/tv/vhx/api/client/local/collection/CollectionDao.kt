/*
 * Room access to the collections table: wipe every row, upsert collections by primary key, and
 * read one collection back by id as an RxJava Single.
 */
package tv.vhx.api.client.local.collection

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.collection.Collection

@Dao
interface CollectionDao {
    @Query("DELETE FROM collections")
    fun deleteAll()

    /**
     * REPLACE makes saving a collection whose id is already stored overwrite that row instead of
     * failing.
     */
    @Insert(onConflict = REPLACE)
    fun save(vararg collections: Collection)

    /**
     * Room's Single emits an error, not a value, when no row has this id.
     */
    @Query("SELECT * FROM collections WHERE id=:collectionId")
    fun get(collectionId: Long): Single<Collection>
}
