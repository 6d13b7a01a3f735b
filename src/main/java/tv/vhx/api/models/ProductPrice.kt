/*
 * Pairs a monthly and a yearly Price, both declared non-nullable.
 */
package tv.vhx.api.models

data class ProductPrice(var monthly: Price, var yearly: Price)
