package tv.vhx.branded

import io.reactivex.schedulers.Schedulers

import java.util.Locale

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.models.Product
import tv.vhx.util.Branded

/**
 * Singleton
 * Use this to get any details about this build's "branded" status
 */
object BrandedManager {

    /**
     * Check if this build is "branded"
     *
     * @return {boolean} true if the build is branded, false otherwise
     */
    val isBranded: Boolean
        get() = brandedProductId > 0

    /**
     * Get the current build's branded product ID
     *
     * @return {long} the product ID
     */
    val brandedProductId: Long
        get() = Branded.productId

    /**
     * Get the current build's branded product API URI
     *
     * @return {string} the product API URI
     */
    val brandedProductURI: String
        get() = getProductURI(brandedProductId)

    /**
     * Get the current build's branded product
     *
     * @return {@link Product} instance for the current build
     */
    val brandedProduct: Product by lazy {
        // Computed once, on first access, and that access blocks its thread until storage answers.
        // On failure, the branded instance is built and stored.
        VimeoOTTLocalStorage
                .getProduct(brandedProductId)
                .subscribeOn(Schedulers.io())
                .onErrorReturn {
                    // On failure, create the branded product and cache that object
                    Product.brandedInstance().apply {
                        VimeoOTTLocalStorage
                                .withProduct(this)
                                .store()
                    }
                }
                .blockingGet()
    }

    fun getProductURI(productId: Long): String {
        // Locale.US keeps the digits ASCII; for example, 42 gives ".../products/42".
        return String.format(Locale.US, PRODUCT_URI, productId)
    }

}

/**
 * Get the current build's branded product API client
 *
 * @return a product API client
 */
fun VimeoOTTApiClient.getBrandedProductApiClient(): VimeoOTTApiClient.ProductApiClient {
    return VimeoOTTApiClient.product(BrandedManager.brandedProduct)
}

private const val PRODUCT_URI = "https://api.service.example/products/%d"
