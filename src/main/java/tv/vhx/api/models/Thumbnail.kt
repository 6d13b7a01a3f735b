/*
 * Five nullable thumbnail strings, each null unless set or deserialized.
 */
package tv.vhx.api.models

data class Thumbnail(
    var small: String? = null,
    var medium: String? = null,
    var large: String? = null,
    var source: String? = null,
    var blurred: String? = null
)
