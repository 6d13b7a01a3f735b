/*
 * Gson model of a collection's links.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

data class CollectionLinks(
    var self: Link? = null,
    var items: Link? = null,
    @SerializedName("collection_page") var collectionPage: Link? = null
) {

    /**
     * Goes through the String constructor, so every field gets a Link of an empty string, not
     * null.
     */
    constructor() : this("", "", "")

    constructor(self: String? = null, items: String? = null, collectionPage: String? = null) :
        this(Link(self), Link(items), Link(collectionPage))
}
