/*
 * Stores offline subtitle rows tied to an offline video, with lookups by row id, by
 * offlineVideoId, and by path or status columns. Every query returns an RxJava Single, while
 * inserts and deletes run blocking on the caller's thread.
 */
package tv.vhx.api.client.local.video.subtitle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import io.reactivex.Single

import tv.vhx.api.models.video.subtitle.OfflineSubtitle

@Dao
interface OfflineSubtitleDao {
    @Query("DELETE FROM offline_subtitles")
    fun deleteAll()

    @Insert(onConflict = REPLACE)
    fun save(vararg offlineSubtitles: OfflineSubtitle)

    @Insert(onConflict = REPLACE)
    fun save(offlineSubtitle: OfflineSubtitle)

    @Query("SELECT * FROM offline_subtitles WHERE id=:offlineSubtitleId")
    fun get(offlineSubtitleId: Long): Single<OfflineSubtitle?>

    @Query("DELETE FROM offline_subtitles WHERE id=:offlineSubtitleId")
    fun delete(offlineSubtitleId: Long)

    @Query("SELECT * FROM offline_subtitles WHERE offlineVideoId=:offlineVideoId")
    fun getByOfflineVideoId(offlineVideoId: Long): Single<List<OfflineSubtitle>>

    /**
     * Matches a row when either subtitle path column is non-null, whatever its status columns
     * hold.
     */
    @Query("SELECT * FROM offline_subtitles WHERE vttPath IS NOT NULL OR srtPath IS NOT NULL")
    fun incompleteDownloads(): Single<List<OfflineSubtitle?>>

    /**
     * A row matches when either format's status is 0; only one of the two needs to match.
     */
    @Query("SELECT * FROM offline_subtitles WHERE srtDownloadStatus = 0 OR vttDownloadStatus = 0")
    fun getQueuedSubtitles(): Single<List<OfflineSubtitle?>>
}
