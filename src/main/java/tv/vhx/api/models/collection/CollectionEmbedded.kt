/*
 * Embedded trailer and extra files of a collection; Room stores only collectionId and trailerId.
 */
package tv.vhx.api.models.collection

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.video.Video

@Entity(tableName = "collections_embedded")
data class CollectionEmbedded(
    @Ignore @SerializedName("trailer") var trailer: Video? = null,
    @PrimaryKey var collectionId: Long = 0,
    var trailerId: Long = 0,
    @Ignore var extraFiles: List<ExtraFile> = emptyList()
) {
    /**
     * True only when there is neither a stored trailerId nor a parsed trailer.
     */
    fun isEmpty() = trailerId == 0L && trailer == null
}
