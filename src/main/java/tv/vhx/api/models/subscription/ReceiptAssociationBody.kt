package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import okhttp3.MediaType
import okhttp3.RequestBody
import tv.vhx.api.RestClient
import tv.vhx.billing.ReceiptData
import tv.vhx.billing.SubscriptionsBillingProducts

/**
 * A store receipt sent to the VHX API for the customer (PUT /customers/{id}/products), with the
 * price of the subscription bought when the store gave it.
 */
data class ReceiptAssociationBody(
    @SerializedName("product_id") val ottProductId: Long,
    @SerializedName("receipt") val receipt: ReceiptData,
    @SerializedName("is_tvod_rental") val isTVODRental: Boolean,
    @SerializedName("billing_products") val billingProducts: SubscriptionsBillingProducts?
) {
    fun toRequestBody(): RequestBody =
        RequestBody.create(MediaType.parse("application/json"), RestClient.baseGsonBuilder.create().toJson(this))
}
