/*
 * Holds the colour string that Product.getColor parses, with a fallback default.
 */
package tv.vhx.api.models

data class ProductEmbedded(var color: String = "#00000000")
