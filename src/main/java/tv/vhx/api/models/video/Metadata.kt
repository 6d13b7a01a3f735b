package tv.vhx.api.models.video

/**
 * A piece of a video's metadata that the app can search by.
 */
abstract class Metadata {

    data class Genre(
        var name: String? = null,
        var keyword: String? = null
    ) : Metadata()
}
