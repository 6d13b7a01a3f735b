package tv.vhx.api.models

/**
 * The HAL links of a page of items.
 */
data class ListLinks(
    var self: Link? = null,
    var first: Link? = null,
    var prev: Link? = null,
    var next: Link? = null,
    var last: Link? = null
)
