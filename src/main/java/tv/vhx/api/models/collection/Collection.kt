package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item

data class Collection(
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("name") override var name: String? = null,
    @SerializedName("description") override var description: String? = null,
    @SerializedName("created_at") override var createdAt: Date? = null,
    @SerializedName("updated_at") override var updatedAt: Date? = null,
    @SerializedName("thumbnail") override var thumbnail: Thumbnail? = null,
    @SerializedName("additional_images") override var additionalImages: AdditionalImages? = null,
    @SerializedName("_links") var links: CollectionLinks = CollectionLinks()
) : Item
