/*
 * Holds a package's related-resource links, which Gson maps from snake_case JSON keys to camelCase
 * properties.
 */
package tv.vhx.api.models.purchase

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.Link

/**
 * Every property defaults to null, so a key missing from the JSON leaves its link null.
 */
data class PackageLinks(
        @SerializedName("self") var self: Link? = null,
        @SerializedName("site") var site: Link? = null,
        @SerializedName("home_page") var homePage: Link? = null,
        @SerializedName("product_page") var productPage: Link? = null,
        @SerializedName("videos") var videos: Link? = null,
        @SerializedName("customers") var customers: Link? = null
)
