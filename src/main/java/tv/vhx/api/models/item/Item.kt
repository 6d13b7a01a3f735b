/*
 * Declares the fields shared by item models, so callers can handle them uniformly.
 */
package tv.vhx.api.models.item

import java.util.Date

import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail

interface Item {
    /**
     * Only id is non-null; every other property may be absent.
     */
    val id: Long
    val name: String?
    val description: String?
    val createdAt: Date?
    val updatedAt: Date?
    val thumbnail: Thumbnail?
    val additionalImages: AdditionalImages?
}
