package tv.vhx.billing

import com.google.gson.annotations.SerializedName

/**
 * A store purchase's receipt, kept in the preferences until the VHX API has it: the store's token
 * and SKU, and the VHX product and customer it was bought for.
 */
data class ReceiptData(
    @SerializedName("purchase_token") val purchaseToken: String,
    @SerializedName("is_pending") val isPending: Boolean,
    @SerializedName("is_subscription") val isSubscription: Boolean,
    @SerializedName("billing_sku") val billingSku: String,
    @SerializedName("acknowledged") val acknowledged: Boolean? = null,
    @SerializedName("ott_product_id") val ottProductId: Long? = null,
    @SerializedName("ott_user_id") val ottUserId: String? = null
)
