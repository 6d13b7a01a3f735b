/*
 * An Item for an extra file of a collection, read by Gson, adding a format, an optional url and
 * its own links; the urlWithFallback getter chooses between the url and those links.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Link
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item

data class ExtraFile(
    override var id: Long = -1,
    override var name: String? = null,
    override var description: String? = null,
    override var createdAt: Date = Date(),
    override var updatedAt: Date = Date(),
    override var thumbnail: Thumbnail? = null,
    @SerializedName("additional_images") override var additionalImages: AdditionalImages? = null,
    @SerializedName("_links") var links: ExtraFileLinks? = null,
    var format: String = "",
    var url: String? = null) : Item {

    // Falls back to the source link when no direct url is set.
    val urlWithFallback: String?
        get() = url ?: links?.source?.href

    /**
     * Wraps only the source link that urlWithFallback reads when url is null.
     */
    data class ExtraFileLinks(var source: Link? = null)
}
