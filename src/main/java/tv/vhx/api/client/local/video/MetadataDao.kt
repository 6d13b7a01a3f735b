/*
 * Reads and writes the per-video metadata tables. Cast, crew, genres, release dates, ratings and
 * tags are each fetched by parent_id and stored with replace-on-conflict inserts. Every call is a
 * plain blocking function that runs on the caller's thread, and the list queries return empty
 * lists when nothing matches. The save overloads share one name, and Room picks the table from the
 * argument's element type.
 */
package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query

import tv.vhx.api.models.video.Metadata

@Dao
interface MetadataDao {
    // CAST
    @Query("SELECT * FROM metadata_cast WHERE parent_id = :parentId")
    fun getCastMembers(parentId: Long): List<Metadata.CastMember>

    /**
     * Because the parameter is vararg, calling save with no arguments is allowed and inserts
     * nothing.
     */
    @Insert(onConflict = REPLACE)
    fun save(vararg castMembers: Metadata.CastMember)

    // CREW
    @Query("SELECT * FROM metadata_crew WHERE parent_id = :parentId")
    fun getCrewMembers(parentId: Long): List<Metadata.CrewMember>

    @Insert(onConflict = REPLACE)
    fun save(vararg crewMembers: Metadata.CrewMember)

    // GENRES
    @Query("SELECT * FROM metadata_genres WHERE parent_id = :parentId")
    fun getGenres(parentId: Long): List<Metadata.Genre>

    @Insert(onConflict = REPLACE)
    fun save(vararg genres: Metadata.Genre)

    // DATES
    @Query("SELECT * FROM metadata_dates WHERE parent_id = :parentId")
    fun getReleaseDates(parentId: Long): List<Metadata.ReleaseDate>

    @Insert(onConflict = REPLACE)
    fun save(vararg releaseDates: Metadata.ReleaseDate)

    // RATINGS
    @Query("SELECT * FROM metadata_ratings WHERE parent_id = :parentId")
    fun getRatings(parentId: Long): List<Metadata.Rating>

    @Insert(onConflict = REPLACE)
    fun save(vararg ratings: Metadata.Rating)

    // TAGS
    @Query("SELECT * FROM metadata_tags WHERE parent_id = :parentId")
    fun getTags(parentId: Long): List<Metadata.Tag>

    @Insert(onConflict = REPLACE)
    fun save(vararg tags: Metadata.Tag)

    // CANONICAL COLLECTION
    @Query("SELECT * FROM metadata_canonical_collection WHERE id = :videoId")
    fun getCanonicalCollection(videoId: Long): Metadata.CanonicalCollection

    /**
     * This writes relation rows, while getCanonicalCollection reads metadata_canonical_collection
     * by matching its id column against a video id. The two work on different entity types.
     */
    @Insert(onConflict = REPLACE)
    fun save(vararg canonicalCollectionRelations: Metadata.CanonicalCollectionRelation)
}
