package tv.vhx.api.models.item

/**
 * An item whose metadata (cast, crew, genres, tags) can be searched by.
 */
interface MetadataHolder {
    val hasInteractiveMetadata: Boolean
}
