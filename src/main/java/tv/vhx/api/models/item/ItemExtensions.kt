package tv.vhx.api.models.item

import android.text.Html
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.permission.PermissionManager

/**
 * The item's description without its HTML markup.
 */
val Item.descriptionPlainText: String
    @Suppress("DEPRECATION")
    get() = Html.fromHtml(description ?: "").toString().trim()

@JvmName("descriptionPlainTextOf")
fun Item.getDescriptionPlainText(): String = descriptionPlainText

fun Item.getDescriptionHtml(): String? = description

val Item.nameOrEmpty: String
    get() = name ?: ""

val Item.listThumbnailOrBlank: String
    get() = thumbnail?.medium ?: ""

@JvmName("listThumbnailOrBlankOf")
fun Item.getListThumbnailOrBlank(): String = listThumbnailOrBlank

val Item.squareThumbnailOrBlank: String
    get() = additionalImages?.aspectRatio1by1?.medium ?: ""

@JvmName("squareThumbnailOrBlankOf")
fun Item.getSquareThumbnailOrBlank(): String = squareThumbnailOrBlank

val Item.verticalThumbnailOrBlank: String
    get() = additionalImages?.aspectRatio2by3?.medium ?: ""

@JvmName("verticalThumbnailOrBlankOf")
fun Item.getVerticalThumbnailOrBlank(): String = verticalThumbnailOrBlank

/**
 * The wide image a featured row shows across the screen.
 */
fun Item.getFullTakeoverThumbnail(): String? = additionalImages?.aspectRatio16by6?.large

/**
 * A video that is free, or a collection with free videos.
 */
val Item.isFree: Boolean
    get() = when (this) {
        is Video -> isFree
        is Collection -> hasFreeVideos
        else -> false
    }

/**
 * The customer may not watch the item.
 */
val Item.isLocked: Boolean
    get() = !PermissionManager.hasPermission(this)
