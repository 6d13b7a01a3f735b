/*
 * Room access to the videos table: wipe it, upsert videos by id, and read one back as a Single
 * that errors when the id is absent.
 */
package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.video.Video

@Dao
interface VideoDao {
    @Query("DELETE FROM videos")
    fun deleteAll()

    /**
     * Existing ids are overwritten rather than rejected.
     */
    @Insert(onConflict = REPLACE)
    fun save(vararg videos: Video)

    @Query("SELECT * FROM videos WHERE id=:videoId")
    fun get(videoId: Long): Single<Video>
}
