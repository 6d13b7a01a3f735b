package tv.vhx.branded

import tv.vhx.api.client.VimeoOTTApiClient

/**
 * The API client of this build's branded product.
 */
val VimeoOTTApiClient.brandedProductApiClient: VimeoOTTApiClient.ProductApiClient
    get() = VimeoOTTApiClient.product(BrandedManager.brandedProduct)
