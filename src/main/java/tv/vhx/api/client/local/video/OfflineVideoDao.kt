/*
 * Room access to the offline_videos table, which tracks each downloaded video's status, byte
 * progress and file path by video id. The Rx methods (Single, Flowable) defer their query until
 * subscription. The others run at once on the calling thread. The update queries change only their
 * named columns, so a download's progress can be written without rewriting the whole row.
 */
package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import androidx.room.Update

import io.reactivex.Flowable
import io.reactivex.Single

import tv.vhx.api.models.video.OfflineVideo

@Dao
interface OfflineVideoDao {
    @Query("DELETE FROM offline_videos")
    fun deleteAll()

    @Query("DELETE FROM offline_videos WHERE id=:videoId")
    fun delete(videoId: Long)

    /**
     * REPLACE turns a save of an existing id into a full overwrite, which resets any progress or
     * path not set on the passed object.
     */
    @Insert(onConflict = REPLACE)
    fun save(offlineVideo: OfflineVideo)

    /**
     * Matches the row by primary key. If no row has that id, nothing changes.
     */
    @Update
    fun update(offlineVideo: OfflineVideo)

    @Query("SELECT * FROM offline_videos WHERE id=:videoId")
    fun get(videoId: Long): Single<OfflineVideo>

    /**
     * Emits again each time offline_videos changes. While no row has this id, it emits nothing.
     */
    @Query("SELECT * FROM offline_videos WHERE id=:videoId")
    fun getAsFlowable(videoId: Long): Flowable<OfflineVideo>

    /**
     * A null status matches any status. Because id is the primary key, the count is 0 or 1, e.g.
     * count(5, null) is 1 whenever video 5 has a row at all.
     */
    @Query("SELECT COUNT(*) FROM offline_videos WHERE id=:videoId AND (:status IS NULL OR status=:status)")
    fun count(videoId: Long, status: Int?): Single<Int>

    /**
     * The vararg expands to one bound value per status in the IN list.
     */
    @Query("SELECT COUNT(*) FROM offline_videos WHERE status IN (:statuses)")
    fun countWithStatus(vararg statuses: Int): Int

    @Query("SELECT * FROM offline_videos")
    fun all(): Single<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos WHERE status=:status")
    fun withStatus(status: Int): Single<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos WHERE status!=:status")
    fun withoutStatus(status: Int): Single<List<OfflineVideo>>

    /**
     * LIMIT without ORDER BY returns any one matching row. The Single errors when none match.
     */
    @Query("SELECT * FROM offline_videos WHERE status=:status LIMIT 1")
    fun firstWithStatus(status: Int): Single<OfflineVideo>

    @Query("UPDATE offline_videos SET status=:status WHERE id=:videoId")
    fun updateStatus(videoId: Long, status: Int)

    /**
     * Writes status and both byte counts in one statement, so progress derived from them stays
     * consistent.
     */
    @Query("UPDATE offline_videos SET status=:status, currentBytes=:currentBytes, totalBytes=:totalBytes WHERE id=:videoId")
    fun updateDownload(videoId: Long, status: Int, currentBytes: Long, totalBytes: Long)

    @Query("UPDATE offline_videos SET path=:path WHERE id=:videoId")
    fun updatePath(videoId: Long, path: String)
}
