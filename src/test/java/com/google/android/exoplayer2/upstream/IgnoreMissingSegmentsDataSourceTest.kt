/*
 * Checks the data source made by IgnoringMissingSegmentsDataSourceFactory against a local API
 * server. A missing .ts segment opens with length 0 and reads as end of input, an existing segment
 * reads its bytes, and a missing .m3u8 playlist still throws with its 404.
 */
package com.google.android.exoplayer2.upstream

import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.google.android.exoplayer2.C
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vhxapi.VhxApiServer

@RunWith(RobolectricTestRunner::class)
class IgnoreMissingSegmentsDataSourceTest {

    /**
     * Port 0 lets the system pick a free port; baseUrl gives the address that spec builds on.
     */
    private val server = VhxApiServer.start(0)

    @After
    fun stop() = server.stop()

    private fun source(): DataSource = IgnoringMissingSegmentsDataSourceFactory(
        RuntimeEnvironment.getApplication(), null, DefaultHttpDataSource.Factory()).createDataSource()

    private fun spec(name: String) = DataSpec(Uri.parse("${server.baseUrl()}/media/$name"))

    @Test
    fun aMissingSegmentReadsAsEmptyWhileOthersReadTheirBytes() {
        val source = source()
        // The same source is opened again after close, which shows that a missing segment leaves
        // it able to serve the next one.
        assertEquals(0L, source.open(spec("segment9.ts")))
        assertEquals(C.RESULT_END_OF_INPUT, source.read(ByteArray(16), 0, 16))
        source.close()

        assertTrue(source.open(spec("segment0.ts")) > 0)
        assertEquals(16, source.read(ByteArray(16), 0, 16))
        source.close()
    }

    @Test
    fun aMissingPlaylistStillFails() {
        val source = source()
        val error = assertThrows(HttpDataSource.InvalidResponseCodeException::class.java) { source.open(spec("missing.m3u8")) }
        assertEquals(404, error.responseCode)
        source.close()
    }
}
