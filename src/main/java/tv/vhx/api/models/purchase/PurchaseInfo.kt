/*
 * Pairs a purchase with its videos; both must be assigned before being read, or reading them
 * throws.
 */
package tv.vhx.api.models.purchase

import tv.vhx.api.models.video.Video

class PurchaseInfo {
    lateinit var purchase: Purchase
    lateinit var videos: List<Video>
}
