/*
 * Holds a product's related links, read from JSON by Gson. Gson matches each field to the
 * snake_case key in its @SerializedName, not to the Kotlin property name. Every field is a
 * nullable Link that defaults to null, so any key missing from the JSON leaves that field null.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

@Suppress("PropertyName")
data class ProductLinks(
    @SerializedName("home_page") var homePage: Link? = null,
    @SerializedName("buy_page") var buyPage: Link? = null,
    @SerializedName("self") var self: Link? = null,
    @SerializedName("site") var site: Link? = null,
    @SerializedName("browse_page") var browsePage: Link? = null,
    @SerializedName("product_page") var productPage: Link? = null,
    @SerializedName("customers") var customers: Link? = null,
    @SerializedName("collections") var collections: Link? = null,
    @SerializedName("series") var series: Link? = null,
    @SerializedName("movies") var movies: Link? = null,
    @SerializedName("playlists") var playlists: Link? = null,
    @SerializedName("sections") var sections: Link? = null,
    @SerializedName("categories") var categories: Link? = null
)
