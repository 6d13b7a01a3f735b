package tv.vhx.api.models

/**
 * Embedded data from [LegacyCustomer]
 */
data class CustomerEmbedded(val products: List<Product>)
