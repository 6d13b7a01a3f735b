/*
 * Defines the Room tables for a video's cast, crew, genres, release dates, ratings and tags. Each
 * row points to its video through the parent_id column. These rows have autoGenerate keys: an id
 * left at 0 makes Room assign a new row id on insert, so saving the same list twice adds the rows
 * again. The canonical collection is different. It is keyed by collection_id, and its link to a
 * video is stored in a separate relation table.
 */
package tv.vhx.api.models.video

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * A piece of a video's metadata that the app can search by. Each is stored under its video ([parentId]).
 */
abstract class Metadata {

    /**
     * Gson fills only the name. parentId and id are set locally.
     */
    @Entity(tableName = "metadata_cast")
    data class CastMember(
        @SerializedName("name") var name: String? = null,
        @ColumnInfo(name = "parent_id") var parentId: Long = 0,
        @PrimaryKey(autoGenerate = true) var id: Long = 0
    ) : Metadata()

    /**
     * Crew adds a role to the name.
     */
    @Entity(tableName = "metadata_crew")
    data class CrewMember(
        @SerializedName("name") var name: String? = null,
        @SerializedName("role") var role: String? = null,
        @ColumnInfo(name = "parent_id") var parentId: Long = 0,
        @PrimaryKey(autoGenerate = true) var id: Long = 0
    ) : Metadata()

    @Entity(tableName = "metadata_genres")
    data class Genre(
        var name: String? = null,
        var keyword: String? = null,
        @ColumnInfo(name = "parent_id") var parentId: Long = 0,
        @PrimaryKey(autoGenerate = true) var id: Long = 0
    ) : Metadata()

    /**
     * date and location are kept as the strings the API sends.
     */
    @Entity(tableName = "metadata_dates")
    data class ReleaseDate(
        @SerializedName("date") var date: String? = null,
        @SerializedName("location") var location: String? = null,
        @ColumnInfo(name = "parent_id") var parentId: Long = 0,
        @PrimaryKey(autoGenerate = true) var id: Long = 0
    ) : Metadata()

    /**
     * One rating string per row.
     */
    @Entity(tableName = "metadata_ratings")
    data class Rating(
        @SerializedName("rating") var rating: String? = null,
        @ColumnInfo(name = "parent_id") var parentId: Long = 0,
        @PrimaryKey(autoGenerate = true) var id: Long = 0
    ) : Metadata()

    /**
     * One tag name per row.
     */
    @Entity(tableName = "metadata_tags")
    data class Tag(
        @SerializedName("name") var name: String? = null,
        @ColumnInfo(name = "parent_id") var parentId: Long = 0,
        @PrimaryKey(autoGenerate = true) var id: Long = 0
    ) : Metadata()

    /**
     * The collection a video belongs to first (an episode's season), with that collection's parent.
     */
    @Entity(tableName = "canonical_collections")
    data class CanonicalCollection(
        @PrimaryKey @ColumnInfo(name = "collection_id") @SerializedName("id") var id: Long = 0,
        @SerializedName("name") var name: String? = null,
        @Embedded(prefix = "parent_") @SerializedName("parent") var parent: Parent? = null
    ) : Metadata() {
        // Stored through the parent_ prefix, so its fields land in columns parent_id and
        // parent_name. In the relation table, the row holds id, collection_id, name, parent_id and
        // parent_name.
        data class Parent(var id: Long = 0, var name: String? = null)
    }

    /**
     * A video ([id]) and its canonical collection.
     */
    @Entity(tableName = "metadata_canonical_collection")
    data class CanonicalCollectionRelation(
        @PrimaryKey var id: Long = 0,
        @Embedded var canonicalCollection: CanonicalCollection = CanonicalCollection()
    )
}
