package tv.vhx.api.client.local.collection

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Maybe

import tv.vhx.api.models.collection.CollectionEmbedded

@Dao
interface CollectionEmbeddedDao {
    @Query("DELETE FROM embedded")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun save(collectionEmbedded: CollectionEmbedded)

    @Query("SELECT * FROM embedded WHERE collection_id=:collectionId")
    fun getByCollection(collectionId: Long): Maybe<CollectionEmbedded>

    @Query("DELETE FROM embedded WHERE id=:collectionEmbeddedId")
    fun delete(collectionEmbeddedId: Long)
}
