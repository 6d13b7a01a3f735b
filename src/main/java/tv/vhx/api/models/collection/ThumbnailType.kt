package tv.vhx.api.models.collection

import androidx.room.TypeConverter
import com.google.gson.annotations.SerializedName

/**
 * The shape of a collection's thumbnails: its [aspectRatio] (width / height) and the share of the
 * default cell width a cell of it takes.
 */
enum class ThumbnailType(val aspectRatio: Float, val cellWidthModifier: Float) {
    @SerializedName("default") DEFAULT(16f / 9f, 1f),
    @SerializedName("vertical") VERTICAL(2f / 3f, 0.5f),
    @SerializedName("square") SQUARE(1f, 0.6f);

    class Converter {

        @TypeConverter
        fun toString(thumbnailType: ThumbnailType?): String? = thumbnailType?.name

        @TypeConverter
        fun fromString(name: String?): ThumbnailType? = values().firstOrNull { it.name == name }
    }
}
