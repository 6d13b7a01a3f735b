package tv.vhx.api.analytics

/**
 * An event the app reports, with the screen it happened on and the product, video and collection it concerns.
 */
data class PlatformEvent(
    val type: PlatformEventType,
    val screen: Screen?,
    val productId: Long?,
    val videoId: Long?,
    val collectionId: Long?
)
