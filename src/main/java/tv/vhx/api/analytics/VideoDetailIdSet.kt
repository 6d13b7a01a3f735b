package tv.vhx.api.analytics

/**
 * The video, collection and product of the last video detail screen shown.
 */
data class VideoDetailIdSet(
    val videoId: Long?,
    val collectionId: Long?,
    val productId: Long?
)
