package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

import tv.vhx.util.Branded

data class LegacyCustomer(
        @SerializedName("_embedded") private val embedded: CustomerEmbedded?
) : JSONModel() {

    /**
     * `true` if this customer is subscribed to this VHX app's product
     */
     fun isSubscribed(): Boolean {
        // Returns false when embedded or products is null, or when no product id matches
        // Branded.productId.
        return embedded?.products?.find { it.id == Branded.productId } != null
    }

    /**
     * Get purchased platform
     */
    fun getPlatform(): String? {
        // Returns null when no product matches or the match has no platform.
        return embedded?.products?.find { it.id == Branded.productId }?.platform
    }
}
