package tv.vhx.api.models.purchase

import androidx.annotation.Keep

@Keep
data class PurchaseItem(
    val purchaseId: Long,
    val itemId: Long,
    val itemType: String = VIDEO
) {
    companion object {
        const val VIDEO = "video"
    }
}
