/*
 * Downloads one subtitle file, VTT or SRT, for an offline subtitle and keeps that format's status
 * and path in the offline store. Creating the object marks the format as downloading and saves it;
 * the caller then passes the HTTP outcome to onResponse or onFailure. A complete body is written
 * to the download directory, and the status becomes downloaded with the file path stored. Any
 * other outcome puts the format back to queued so a later retry picks it up.
 */
package tv.vhx.util.download

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

import okhttp3.Response

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.util.download.manager.DLManager

internal class SubtitleDownloadCallback(
    private val offlineSubtitle: OfflineSubtitle,
    private val isVtt: Boolean
) {

    /**
     * Named by subtitle id and format, so a repeated download of the same subtitle overwrites the
     * same file.
     */
    private val dest = File(DLManager.downloadDir, if (isVtt) {
        getVTTFilename(offlineSubtitle)
    } else {
        getSRTFilename(offlineSubtitle)
    })

    // Status values: 0 waiting for (re)try, 1 downloading, 2 downloaded.
    init {
        if (isVtt) {
            offlineSubtitle.vttDownloadStatus = OfflineSubtitle.STATUS_DOWNLOADING
        } else {
            offlineSubtitle.srtDownloadStatus = OfflineSubtitle.STATUS_DOWNLOADING
        }
        VimeoOTTApiClient.offlineContentApi.save(offlineSubtitle)
    }

    /**
     * Only 200 and 201 count as success; every other code, any read or write exception and a size
     * mismatch all end in enqueueForRetry.
     */
    fun onResponse(response: Response) {
        if (response.code() == 200 || response.code() == 201) {
            var input: InputStream? = null
            var output: FileOutputStream? = null
            try {
                input = response.body()?.byteStream()
                val buffer = ByteArray(4096)
                var count: Int
                var fileSizeDownloaded: Long = 0
                // A null body leaves both input and contentLength null, so nothing is read and the
                // length check below fails, which requeues the subtitle.
                val contentLength = response.body()?.contentLength()
                output = FileOutputStream(dest)
                while (true) {
                    count = input?.read(buffer) ?: -1
                    if (count == -1) {
                        break
                    }
                    output.write(buffer, 0, count)
                    fileSizeDownloaded += count.toLong()
                }
                output.flush()
                output.close()

                // -1: the server sent no length (a chunked reply)
                if (contentLength != null && (contentLength == -1L || fileSizeDownloaded == contentLength)) {
                    if (isVtt) {
                        offlineSubtitle.vttPath = dest.absolutePath
                        offlineSubtitle.vttDownloadStatus = OfflineSubtitle.STATUS_DOWNLOADED
                    } else {
                        offlineSubtitle.srtPath = dest.absolutePath
                        offlineSubtitle.srtDownloadStatus = OfflineSubtitle.STATUS_DOWNLOADED
                    }
                    VimeoOTTApiClient.offlineContentApi.save(offlineSubtitle)
                } else {
                    enqueueForRetry()
                }

            } catch (e: Exception) {
                enqueueForRetry()
            } finally {
                input?.close()
                output?.close()
            }
        } else {
            enqueueForRetry()
        }
    }

    fun onFailure(e: IOException) {
        enqueueForRetry()
    }

    /**
     * Only the status of the format this callback handles is reset; the other format's status and
     * any stored path stay as they are.
     */
    private fun enqueueForRetry() {
        if (isVtt) {
            offlineSubtitle.vttDownloadStatus = OfflineSubtitle.STATUS_QUEUED
        } else {
            offlineSubtitle.srtDownloadStatus = OfflineSubtitle.STATUS_QUEUED
        }
        VimeoOTTApiClient.offlineContentApi.save(offlineSubtitle)
    }

    private fun getVTTFilename(offlineSubtitle: OfflineSubtitle) = "${offlineSubtitle.id}.vtt"

    private fun getSRTFilename(offlineSubtitle: OfflineSubtitle) = "${offlineSubtitle.id}.srt"
}
