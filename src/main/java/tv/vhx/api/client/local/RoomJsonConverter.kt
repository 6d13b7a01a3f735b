/*
 * Gives Room converters for column types it cannot store directly. Dates become epoch
 * milliseconds, Link keeps only its href, DownloadStatus its code and CollectionType its name;
 * ThumbnailType uses its own Converter. Every other model, and the string list, is written as JSON
 * with one shared Gson and read back through a reified TypeToken. Each pair has to round-trip, so
 * what a from method writes is what its to method parses, and null maps to null both ways.
 */
package tv.vhx.api.client.local

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Link
import tv.vhx.api.models.ProductEmbedded
import tv.vhx.api.models.ProductLinks
import tv.vhx.api.models.ProductPrice
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.collection.CollectionLinks
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.purchase.PackageLinks
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.DrmInfo
import tv.vhx.api.models.video.Duration
import tv.vhx.api.models.video.UpNextCollection
import tv.vhx.api.models.video.VideoEmbedded
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.models.video.VideoLinks
import tv.vhx.api.models.video.VideoTracks
import com.valrebex.player.vhx.model.Metadata as VideoMetadata

/**
 * Stores the models' nested values in one column each: as JSON, dates as epoch milliseconds, links
 * as their href and enums by name (download statuses by their code).
 */
class RoomJsonConverter {

    /**
     * The reified T lets TypeToken capture the full generic type, so List<String> reads back as
     * strings rather than Gson's default objects. Null input gives null without calling Gson.
     */
    private inline fun <reified T> read(json: String?): T? = json?.let { gson.fromJson<T>(it, object : TypeToken<T>() {}.type) }

    /**
     * Null stays a null column instead of the JSON text "null".
     */
    private fun write(value: Any?): String? = value?.let { gson.toJson(it) }

    @TypeConverter fun fromDate(date: Date?): Long? = date?.time
    @TypeConverter fun toDate(time: Long?): Date? = time?.let { Date(it) }

    /**
     * Only href is kept; toLink rebuilds a Link from that value alone.
     */
    @TypeConverter fun fromLink(link: Link?): String? = link?.href
    @TypeConverter fun toLink(href: String?): Link? = href?.let { Link(it) }

    @TypeConverter fun fromDownloadStatus(status: DownloadStatus?): Int? = status?.code
    /**
     * The code is stored, not the ordinal, and DownloadStatus.fromCode decodes it.
     */
    @TypeConverter fun toDownloadStatus(code: Int?): DownloadStatus? = code?.let { DownloadStatus.fromCode(it) }

    @TypeConverter fun fromCollectionType(type: CollectionType?): String? = type?.name
    /**
     * Matched by exact name. An unknown or null name gives null instead of throwing, so a renamed
     * constant reads old rows back as null.
     */
    @TypeConverter fun toCollectionType(name: String?): CollectionType? = CollectionType.values().firstOrNull { it.name == name }

    /**
     * Both directions delegate to a new ThumbnailType.Converter on each call.
     */
    @TypeConverter fun fromThumbnailType(type: ThumbnailType?): String? = ThumbnailType.Converter().toString(type)
    @TypeConverter fun toThumbnailType(name: String?): ThumbnailType? = ThumbnailType.Converter().fromString(name)

    /**
     * A list is stored as one JSON array, for example ["a","b"].
     */
    @TypeConverter fun fromStrings(value: List<String>?): String? = write(value)
    @TypeConverter fun toStrings(json: String?): List<String>? = read(json)

    @TypeConverter fun fromThumbnail(value: Thumbnail?): String? = write(value)
    @TypeConverter fun toThumbnail(json: String?): Thumbnail? = read(json)

    @TypeConverter fun fromAdditionalImages(value: AdditionalImages?): String? = write(value)
    @TypeConverter fun toAdditionalImages(json: String?): AdditionalImages? = read(json)

    @TypeConverter fun fromProductEmbedded(value: ProductEmbedded?): String? = write(value)
    @TypeConverter fun toProductEmbedded(json: String?): ProductEmbedded? = read(json)

    @TypeConverter fun fromProductLinks(value: ProductLinks?): String? = write(value)
    @TypeConverter fun toProductLinks(json: String?): ProductLinks? = read(json)

    @TypeConverter fun fromProductPrice(value: ProductPrice?): String? = write(value)
    @TypeConverter fun toProductPrice(json: String?): ProductPrice? = read(json)

    @TypeConverter fun fromPackageLinks(value: PackageLinks?): String? = write(value)
    @TypeConverter fun toPackageLinks(json: String?): PackageLinks? = read(json)

    @TypeConverter fun fromCollectionLinks(value: CollectionLinks?): String? = write(value)
    @TypeConverter fun toCollectionLinks(json: String?): CollectionLinks? = read(json)

    @TypeConverter fun fromDuration(value: Duration?): String? = write(value)
    @TypeConverter fun toDuration(json: String?): Duration? = read(json)

    @TypeConverter fun fromVideoLinks(value: VideoLinks?): String? = write(value)
    @TypeConverter fun toVideoLinks(json: String?): VideoLinks? = read(json)

    @TypeConverter fun fromVideoEmbedded(value: VideoEmbedded?): String? = write(value)
    @TypeConverter fun toVideoEmbedded(json: String?): VideoEmbedded? = read(json)

    @TypeConverter fun fromVideoTracks(value: VideoTracks?): String? = write(value)
    @TypeConverter fun toVideoTracks(json: String?): VideoTracks? = read(json)

    @TypeConverter fun fromDrmInfo(value: DrmInfo?): String? = write(value)
    @TypeConverter fun toDrmInfo(json: String?): DrmInfo? = read(json)

    @TypeConverter fun fromVideoMetadata(value: VideoMetadata?): String? = write(value)
    @TypeConverter fun toVideoMetadata(json: String?): VideoMetadata? = read(json)

    @TypeConverter fun fromUpNextCollection(value: UpNextCollection?): String? = write(value)
    @TypeConverter fun toUpNextCollection(json: String?): UpNextCollection? = read(json)

    @TypeConverter fun fromVideoFileLinks(value: VideoFile.Links?): String? = write(value)
    @TypeConverter fun toVideoFileLinks(json: String?): VideoFile.Links? = read(json)

    /**
     * A single Gson shared by every instance of the converter.
     */
    private companion object {
        val gson = Gson()
    }
}
