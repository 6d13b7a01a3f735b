/*
 * Rewrites the source link of a video file on the redirect host. It sends a HEAD request without
 * following redirects and copies the returned Location header into the source link's href.
 */
package tv.vhx.api.models.video

import com.valrebex.player.vhx.tls.EnableTls12
import okhttp3.OkHttpClient
import okhttp3.Request

private const val LOCATION_HEADER = "Location"
private const val REDIRECT_HOST_NAME = "player.valrebex.com"

fun VideoFile.handleRedirection() {
    if (fileUrl.contains(REDIRECT_HOST_NAME)) {
        // execute() blocks the calling thread until the response arrives; a missing header leaves
        // the link unchanged.
        val newUrl = OkHttpClient.Builder()
            .followRedirects(false)
            .apply { EnableTls12.onPreApi22(this) }
            .build()
            .newCall(
                Request.Builder()
                    .url(fileUrl)
                    .head()
                    .build()
            ).execute()
            .header(LOCATION_HEADER)

        newUrl?.let { url ->
            links?.source?.href = url
        }
    }
}
