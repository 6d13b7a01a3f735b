/*
 * A subtitle track stored as a Room row in the subtitles table and also read from API JSON through
 * Gson, exposed through ISubtitle.
 */
package tv.vhx.api.models.video.subtitle

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * The id has a default of 0 so Room assigns a key on insert. videoId has no serialized name. The
 * srt and vtt links are stored as columns whose names start with _links.
 */
@Entity(tableName = "subtitles")
data class Subtitle(
        @PrimaryKey(autoGenerate = true) @SerializedName("id")
        override var id: Long = 0,

        override var videoId: Long = 0,

        @SerializedName("label")
        override var label: String? = null,

        @SerializedName("language")
        override var language: String? = null,

        @SerializedName("srclang")
        override var languageCode: String? = null,

        @SerializedName("kind")
        override var kind: String? = null,

        @Embedded(prefix = "_links") @SerializedName("_links")
        override var links: SubtitleLinks? = null

) : ISubtitle
