/*
 * Stores subtitle rows per video. Lookups by id or by videoId return RxJava Singles, while all,
 * the saves and the deletes run blocking on the caller's thread.
 */
package tv.vhx.api.client.local.video.subtitle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.video.subtitle.Subtitle

@Dao
interface SubtitleDao {
    @Query("DELETE FROM subtitles")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun save(vararg subtitles: Subtitle)

    @Insert(onConflict = REPLACE)
    fun save(subtitle: Subtitle)

    /**
     * With no matching row, Room's Single signals an error instead of emitting null.
     */
    @Query("SELECT * FROM subtitles WHERE id=:subtitleId")
    fun get(subtitleId: Long): Single<Subtitle?>

    @Query("DELETE FROM subtitles WHERE id=:subtitleId")
    fun delete(subtitleId: Long)

    @Query("SELECT * FROM subtitles WHERE videoId=:videoId")
    fun listByVideo(videoId: Long): Single<List<Subtitle>>

    @Query("SELECT * FROM subtitles")
    fun all(): List<Subtitle>

    @Query("DELETE FROM subtitles WHERE videoId=:videoId")
    fun deleteByVideo(videoId: Long)
}
