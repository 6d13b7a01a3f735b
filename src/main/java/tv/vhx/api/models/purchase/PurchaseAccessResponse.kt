/*
 * Parsed access-check reply: an access flag and the product's purchase SKUs, either of which may
 * be null.
 */
package tv.vhx.api.models.purchase

import com.google.gson.annotations.SerializedName

data class PurchaseAccessResponse(
    @SerializedName("has_access") val hasAccess: Boolean?,
    @SerializedName("product") val purchaseSkus: PurchaseSkus?
)
