/*
 * Room access to the video_files table: wipe it or upsert one file, replacing any stored row with
 * the same primary key.
 */
package tv.vhx.api.client.local.video.files

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import tv.vhx.api.models.video.VideoFile

@Dao
interface VideoFileDao {
    @Query("DELETE FROM video_files")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun save(videoFile: VideoFile)
}
