/*
 * Stores embedded collection data, looked up and deleted by collectionId, with replace-on-conflict
 * saves. getByCollection returns an RxJava Maybe that completes empty when no row matches.
 */
package tv.vhx.api.client.local.collection

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Maybe

import tv.vhx.api.models.collection.CollectionEmbedded

@Dao
interface CollectionEmbeddedDao {
    @Query("DELETE FROM collections_embedded")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun save(collectionEmbedded: CollectionEmbedded)

    @Query("SELECT * FROM collections_embedded WHERE collectionId=:collectionId")
    fun getByCollection(collectionId: Long): Maybe<CollectionEmbedded>

    /**
     * The parameter is matched against collectionId, so callers pass a collection id rather than a
     * separate row id.
     */
    @Query("DELETE FROM collections_embedded WHERE collectionId=:collectionEmbeddedId")
    fun delete(collectionEmbeddedId: Long)
}
