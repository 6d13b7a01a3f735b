/*
 * Describes a collection as both an API model and a Room row in the collections table. Gson fills
 * the constructor fields from their JSON keys, and Room persists those same fields. The @Ignore
 * fields are filled only from JSON or by callers and are lost when a collection is read back from
 * the database. The trailerIdOrZero property joins the two sources: it prefers the embedded
 * trailer from the response and falls back to the stored trailerId.
 */
package tv.vhx.api.models.collection

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

/**
 * id is the primary key, so CollectionDao.save with REPLACE overwrites a stored collection that
 * has the same id.
 */
@Entity(tableName = "collections")
data class Collection(
    @PrimaryKey @SerializedName("id") override var id: Long = 0,
    @SerializedName("name") override var name: String = "",
    @SerializedName("title") var title: String? = null,
    @SerializedName("description") override var description: String? = null,
    @SerializedName("created_at") override var createdAt: Date? = null,
    @SerializedName("updated_at") override var updatedAt: Date? = null,
    @SerializedName("thumbnail") override var thumbnail: Thumbnail? = null,
    @SerializedName("additional_images") override var additionalImages: AdditionalImages? = null,
    @SerializedName("_links") var links: CollectionLinks = CollectionLinks(),
    @SerializedName("type") var type: CollectionType? = null,
    @SerializedName("slug") var slug: String? = null,
    @SerializedName("is_featured") var isFeatured: Boolean = false,
    @SerializedName("seasons_count") var seasonsCount: Int = 0,
    @SerializedName("videos_count") var videosCount: Int = 0,
    @SerializedName("items_count") var itemsCount: Int = 0,
    @SerializedName("files_count") var filesCount: Int = 0,
    @SerializedName("total") var total: Int = 0,
    var numberOfVideos: Int = 0,
    var numberOfSpecials: Int = 0,
    @SerializedName("thumbnail_type") var thumbnailType: ThumbnailType? = null,
    @SerializedName("has_free_videos") var hasFreeVideos: Boolean = false,
    @SerializedName("trailer_id") var trailerId: Long? = null
) : Item {

    /**
     * Filled only from the response's _embedded object and never stored. A collection loaded from
     * Room has it null.
     */
    @Ignore
    @SerializedName("_embedded")
    var embedded: CollectionEmbedded? = null

    /**
     * Not stored by Room. It starts empty until a caller assigns the collection's videos.
     */
    @Ignore
    var videos: List<Video> = emptyList()

    /**
     * An embedded trailer id wins, then the stored trailerId, then 0. For example, embedded 42
     * with stored 7 gives 42; no embedded trailer and a null trailerId gives 0.
     */
    val trailerIdOrZero: Long
        get() = embedded?.trailer?.id ?: trailerId ?: 0L
}
