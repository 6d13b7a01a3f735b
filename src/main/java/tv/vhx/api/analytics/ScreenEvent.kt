package tv.vhx.api.analytics

/**
 * A screen the app showed, with the collection and video it showed.
 */
data class ScreenEvent(
    val screen: Screen,
    val collectionId: Long?,
    val videoId: Long?
)
