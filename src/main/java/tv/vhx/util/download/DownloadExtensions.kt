package tv.vhx.util.download

import android.content.res.ColorStateList
import android.widget.ProgressBar
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.Video
import tv.vhx.util.Branded

/**
 * Tints the progress so that it shows against the theme's background.
 */
fun ProgressBar.enforceProgressIsVisible(color: Int = Branded.focusColor) {
    progressTintList = ColorStateList.valueOf(color)
}

/**
 * The download status of the item: its video's offline row's, or [DownloadStatus.NONE].
 */
val Item.asyncDownloadStatus: Single<DownloadStatus>
    get() = if (this is Video) {
        VimeoOTTApiClient.offlineContentApi.get(id).map { it.status }.onErrorReturnItem(DownloadStatus.NONE)
    } else {
        Single.just(DownloadStatus.NONE)
    }

@JvmName("asyncDownloadStatusOf")
fun Item.getAsyncDownloadStatus(): Single<DownloadStatus> = asyncDownloadStatus

/**
 * Whether the player's error comes from its subtitles (text tracks).
 */
fun Exception.isSubtitlesRelated(): Boolean =
    generateSequence<Throwable>(this) { it.cause }.any { error ->
        error.stackTrace.any { it.className.startsWith("com.google.android.exoplayer2.text.") }
    }
