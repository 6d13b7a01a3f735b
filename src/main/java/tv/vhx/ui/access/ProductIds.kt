/*
 * Gson model that maps the JSON product_ids array to a list of IDs.
 */
package tv.vhx.ui.access

import com.google.gson.annotations.SerializedName

data class ProductIds(
    @SerializedName("product_ids") val productIds: ArrayList<Long>
)
