/*
 * Kinds of collection, read by Gson from their lowercase type strings. A type string not listed
 * here leaves the field null.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

enum class CollectionType {
    @SerializedName("series") SERIES,
    @SerializedName("season") SEASON,
    @SerializedName("movie") MOVIE,
    @SerializedName("playlist") PLAYLIST,
    @SerializedName("category") CATEGORY
}
