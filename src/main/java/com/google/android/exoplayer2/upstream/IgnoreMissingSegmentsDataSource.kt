package com.google.android.exoplayer2.upstream

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.C

/**
 * A [DataSource] that reads a segment the server does not have (HTTP 404) as an empty one, so
 * that a stream with a missing segment goes on playing. Missing playlists still fail.
 */
class IgnoreMissingSegmentsDataSource(
        context: Context,
        listener: TransferListener?,
        private val upstream: DataSource)
    : DataSource {

    private var missingUri: Uri? = null

    init {
        listener?.let { upstream.addTransferListener(it) }
    }

    override fun addTransferListener(transferListener: TransferListener) =
            upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        missingUri = null
        return try {
            upstream.open(dataSpec)
        } catch (e: HttpDataSource.InvalidResponseCodeException) {
            if (e.responseCode != 404 || dataSpec.uri.lastPathSegment.orEmpty().endsWith(".m3u8")) {
                throw e
            }
            missingUri = dataSpec.uri
            0
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
            if (missingUri != null) C.RESULT_END_OF_INPUT else upstream.read(buffer, offset, length)

    override fun getUri(): Uri? = missingUri ?: upstream.uri

    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders

    override fun close() {
        missingUri = null
        upstream.close()
    }
}
