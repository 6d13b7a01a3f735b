/*
 * Downloads the VTT file of one subtitle and then its SRT file. A format is fetched only when it
 * has a link and is marked as queued. Each response or network failure goes to its own
 * SubtitleDownloadCallback.
 */
package tv.vhx.util.download.manager

import io.reactivex.functions.Action
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.util.download.SubtitleDownloadCallback

internal class DLManagerSubtitleFilesDownload internal constructor(private val offlineSubtitle: OfflineSubtitle): Action {
    override fun run() {
        // Fetch each queued format of the subtitle into the download directory
        listOf(true to offlineSubtitle.links?.vtt?.href, false to offlineSubtitle.links?.srt?.href).forEach { (isVtt, url) ->
            val queued = if (isVtt) offlineSubtitle.isVttQueued else offlineSubtitle.isSrtQueued
            if (url != null && queued) {
                val callback = SubtitleDownloadCallback(offlineSubtitle, isVtt)
                try {
                    // The call runs synchronously on the calling thread, and use closes the
                    // response after the callback has read it.
                    OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { callback.onResponse(it) }
                } catch (e: IOException) {
                    // Only an IOException is caught, so after such a failure the other format is
                    // still tried.
                    callback.onFailure(e)
                }
            }
        }
    }
}
