package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.video.Video

data class CollectionEmbedded(
    @SerializedName("trailer") var trailer: Video? = null,
    var collectionId: Long = 0,
    var trailerId: Long = 0,
    var extraFiles: List<ExtraFile> = emptyList()
) {
    fun isEmpty() = trailerId == 0L && trailer == null
}
