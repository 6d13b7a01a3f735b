package tv.vhx.api.models.purchase

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item
import tv.vhx.util.time.ReadableRelativeTimeSpan

const val DEFAULT_RENTAL_PERIOD_IN_DAYS = 3L

@Entity(tableName = "purchases")
data class Purchase(
    @PrimaryKey @SerializedName("id") override var id: Long = 0,
    @SerializedName("title") override var name: String = "",
    @SerializedName("description") override var description: String? = null,
    @SerializedName("thumbnail") override var thumbnail: Thumbnail? = Thumbnail(),

    @SerializedName("created_at") override var createdAt: Date = Date(),
    @SerializedName("updated_at") override var updatedAt: Date = Date(),

    @SerializedName("share_url") var shareUrl: String? = null,
    @SerializedName("purchased_at") var purchasedAt: Date = Date(),
    @SerializedName("expires_at") var expiresAt: Date? = null,

    var lastApiSync: Date = Date(),

    /**
     * From the API we should ideally receive an [expiresAt] property set with a real [Date].
     * If it was not set, the app will use the [lastApiSync] field + this number of days.
     * After this calculated [Date] has passed, we consider the purchase expired.
     */
    @SerializedName("expires_in_days") var expiresInDays: Long = 3,

    /**
     * The number of seconds users have access to rentals.
     */
    @SerializedName("rental_access_period") var rentalAccessPeriodInSeconds: Long? = null,
    @SerializedName("purchase_type") var purchaseType: String? = null,
    @SerializedName("trailer_video_id") var trailerId: Long? = null,

    @SerializedName("videos_count") var videosCount: Int = 0,

    @SerializedName("items_count") var itemsCount: Int = 0,

    @SerializedName("_links") var links: PackageLinks? = PackageLinks(),

    // Inherited from [Item]
    @SerializedName("additional_images") override var additionalImages: AdditionalImages? = null
) : Item {

    companion object {

        const val PURCHASE_TYPE_RENTAL = "rental"

        const val RENTAL_DEFAULT_EXPIRATION_LENGTH: Long = 260000000L
    }

    /**
     * The rental access period in days; 3 days when the API doesn't provide one.
     */
    val rentalAccessPeriodInDays: Long
        get() = rentalAccessPeriodInSeconds?.let { TimeUnit.SECONDS.toDays(it) } ?: 3L

    /**
     * Only rentals can expire; other purchase types always return false. An expiresAt from the API
     * takes precedence over the computed fallback.
     */
    fun isExpired(): Boolean {
        if (purchaseType == PURCHASE_TYPE_RENTAL) {
            expiresAt?.let {
                // The check is strictly after, so at the exact expiry instant the purchase is not
                // yet expired.
                return Date().compareTo(it) > 0
            } ?: run {
                // Fallback deadline is lastApiSync plus expiresInDays. For example, 3 days adds
                // 259,200,000 ms to the last sync time.
                val diff = lastApiSync.time + TimeUnit.DAYS.toMillis(expiresInDays)
                return Date().time > diff
            }
        }
        return false
    }

    /**
     * The product page link is used only when shareUrl is null.
     */
    val shareUrlWithFallback: String?
        get() = shareUrl ?: run { links?.productPage?.href }

    /**
     * Appends to this [text] a string that provides user feedback about the expiration date in days
     * or hours, etc.
     * @return The same [text] with additional user feedback appended to the string.
     */
    fun appendExpirationDateTo(text: String?): SpannableString {
        expiresAt?.let { expirationDate ->
            val currentText = text ?: ""
            // The " • " separator is added only when there is a label to separate from, so an
            // empty or null text yields just the status string.
            val labelWithExpirationDate = if (currentText.isNotEmpty()) "$currentText • " else currentText
            if (expirationDate.before(Date())) {
                val expired = VHXApplication.context.getString(R.string.library_purchases_expired_text)
                return SpannableString("${labelWithExpirationDate}$expired").apply {
                    // The colour covers only the appended "expired" suffix, from the end of the
                    // label to the end of the string.
                    setSpan(
                        ForegroundColorSpan(VHXApplication.getColor(R.color.offline_video_cancel)),
                        labelWithExpirationDate.length,
                        length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            } else {
                // The clock is read again after the before() check, so the difference can still be
                // zero or negative here. The branch below handles that case.
                val now = Calendar.getInstance()
                var differenceInMilliseconds = expirationDate.time - now.time.time
                val availableText: String?
                if (differenceInMilliseconds <= 0) {
                    // Expiring now.
                    availableText = VHXApplication.getString(R.string.library_purchases_expired_text)
                } else {
                    availableText = VHXApplication.context.getString(
                        R.string.library_purchases_available_time_text,
                        ReadableRelativeTimeSpan.fromMilliseconds(differenceInMilliseconds, ReadableRelativeTimeSpan.TimeSpanUnit.MINUTES)
                    )
                }
                return SpannableString("${labelWithExpirationDate}$availableText")
            }
        } ?: run {
            // No expiration date.
            return SpannableString(text ?: "")
        }
    }
}
