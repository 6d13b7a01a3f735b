/*
 * Room access to the play_states table: wipe it, upsert one play state, and read a video's state
 * as a Single.
 */
package tv.vhx.api.client.local.video.playstate

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.video.playstate.PlayState

@Dao
interface PlayStateDao {
    @Query("DELETE FROM play_states")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun save(playState: PlayState)

    /**
     * The lookup is by the video_id column, not by a play state's own key. A missing row makes the
     * Single error.
     */
    @Query("SELECT * FROM play_states WHERE video_id=:videoId")
    fun get(videoId: Long): Single<PlayState>
}
