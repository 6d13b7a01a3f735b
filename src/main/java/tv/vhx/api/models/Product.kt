/*
 * Models a purchasable product that Gson fills from JSON field names and Room stores in the
 * products table, sharing its common fields through Item. Helpers turn the embedded color string
 * into a color int and classify the product by purchaseType, and the companion builds a
 * subscription product from Branded settings.
 */
package tv.vhx.api.models

import android.graphics.Color
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.item.Item
import tv.vhx.util.Branded

@Entity(tableName = "products")
data class Product(
    @PrimaryKey @SerializedName("id") override var id: Long = 0,
    @SerializedName("name") override var name: String? = null,
    @SerializedName("description") override var description: String? = null,
    @SerializedName("created_at") override var createdAt: Date = Date(),
    @SerializedName("updated_at") override var updatedAt: Date = Date(),
    @SerializedName("thumbnail") override var thumbnail: Thumbnail? = Thumbnail(),
    @SerializedName("title") var title: String? = null,
    @SerializedName("is_active") var isActive: Boolean = false,
    @SerializedName("movies_count") var moviesCount: Int = 0,
    @SerializedName("series_count") var seriesCount: Int = 0,
    @SerializedName("playlists_count") var playlistsCount: Int = 0,
    @SerializedName("sections_count") var sectionsCount: Int = 0,
    @SerializedName("categories_count") var categoriesCount: Int = 0,
    var customEmailMessage: String? = null,
    @SerializedName("purchase_type") @PurchaseType var purchaseType: String? = null,
    @SerializedName("_embedded") var embedded: ProductEmbedded? = ProductEmbedded(),
    @SerializedName("_links") var links: ProductLinks? = null,
    @SerializedName("price") var price: ProductPrice? = null,
    var types: List<String> = emptyList(),
    @SerializedName("additional_images") override var additionalImages: AdditionalImages? = null,
    @SerializedName("platform") var platform: String? = null
) : Item {

    /**
     * Parses embedded?.color with Color.parseColor, so the result rests on that string being a
     * colour Android can parse.
     */
    fun getColor(): Int {
        return Color.parseColor(embedded?.color)
    }

    /**
     * A null purchaseType also counts as a package here, because only the text "subscription" or
     * the literal text "null" gives false.
     */
    val isPackage: Boolean
        get() = purchaseType != "subscription" && purchaseType != "null"

    /**
     * Pairs each constant with the platform text it stands for.
     */
    enum class SubscriptionPlatform(val platform: String) {
        WEB("web"),
        API("api"),
        ANDROID("Google Play")
    }

    companion object {

        /**
         * Sets purchaseType to "subscription", so isPackage is false, and takes the colour from
         * the focusColor resource.
         */
        fun brandedInstance(): Product {
            return Product(
                id = Branded.productId,
                name = Branded.appName,
                title = Branded.appName,
                purchaseType = "subscription",
                embedded = ProductEmbedded(color = VHXApplication.getString(R.color.focusColor)),
                links = ProductLinks(site = Link(Branded.siteDomain))
            )
        }
    }
}
