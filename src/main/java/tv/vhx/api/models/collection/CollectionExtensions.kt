/*
 * Builds display text for collections from plural resources and picks a thumbnail type that is
 * never null.
 */
package tv.vhx.api.models.collection

import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * getQuantityString picks the plural form by count only. formattedCount puts the number in front,
 * e.g. a series with 3 seasons gives "3 " plus the plural text for 3.
 */
fun Collection.getFormattedSeasonsText(): String = VHXApplication.res.getQuantityString(R.plurals.general_seasons_text, seasonsCount)

fun Collection.getFormattedVideosText(): String = VHXApplication.res.getQuantityString(R.plurals.general_videos_text, videosCount)

/**
 * How many seasons a series has, or how many videos any other collection has.
 */
val Collection.formattedCount: String
    get() = if (type == CollectionType.SERIES) "$seasonsCount ${getFormattedSeasonsText()}" else "$videosCount ${getFormattedVideosText()}"

/**
 * A null collection or a missing thumbnailType both give DEFAULT.
 */
val Collection?.thumbnailTypeOrDefault: ThumbnailType
    get() = this?.thumbnailType ?: ThumbnailType.DEFAULT

/**
 * The JvmName gives Java callers a distinct static method name.
 */
@JvmName("thumbnailTypeOrDefaultOf")
fun Collection?.getThumbnailTypeOrDefault(): ThumbnailType = thumbnailTypeOrDefault
