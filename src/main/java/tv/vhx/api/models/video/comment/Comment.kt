/*
 * Maps a comment's JSON onto the Item interface so it can be shown through the same accessors as
 * other items. The name comes from the commenting customer, the description is the comment text,
 * and the thumbnail is the customer's.
 */
package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Link
import tv.vhx.api.models.SimpleCustomer
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item

/**
 * A customer's comment on a video, with its replies.
 */
data class Comment(
    @SerializedName("id") override val id: Long = 0,
    @SerializedName("content") var content: String = "",
    @SerializedName("customer") var customer: SimpleCustomer = SimpleCustomer(null, null, "", Thumbnail()),
    @SerializedName("replies") var replies: List<Comment>? = null,
    @SerializedName("replies_count") var numberOfReplies: Int = 0,
    @SerializedName("_links") var links: Links? = null,
    @SerializedName("created_at") override val createdAt: Date = Date(),
    @SerializedName("updated_at") override val updatedAt: Date? = null
) : Item {

    /**
     * This is whatever getUserName returns for the customer, so it may be null.
     */
    override val name: String?
        get() = customer.getUserName()

    override val description: String
        get() = content

    override val thumbnail: Thumbnail?
        get() = customer.thumbnail

    /**
     * A comment has no additional images, so this is null every time.
     */
    override val additionalImages: AdditionalImages?
        get() = null

    data class Links(var self: Link? = null)
}
