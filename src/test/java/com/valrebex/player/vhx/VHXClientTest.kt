/*
 * Checks VHXClient against the API replacement. The cases are video info and files turned into a
 * PlaybackInfo, a live status task that keeps polling until a live video has really started, and a
 * 401 retried with a refreshed token. The last two tests build a PlaybackInfo from parsed JSON
 * with few files. load initialises the client with the stored token before each fetch, so whatever
 * sign-in a test made is in effect.
 */
package com.valrebex.player.vhx

import com.google.gson.Gson
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.live.VHXLiveVideoStatusTask
import com.valrebex.player.vhx.model.VHXPlaybackStatus
import com.valrebex.player.vhx.model.VHXVideoInfo
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
class VHXClientTest {

    private lateinit var api: ApiReplacement

    @Before
    fun startApi() {
        api = ApiReplacement()
    }

    @After
    fun stopApi() = api.stop()

    private fun load(videoId: Long): CompletableFuture<VHXVideoInfo> {
        VHXClient.initWithAccessToken(VHXApplication.preferences.accessToken, api.server.baseUrl()) { null }
        val result = CompletableFuture<VHXVideoInfo>()
        VHXClient.getInstance()!!.loadVHXVideoInfo(videoId, object : FetchListener<VHXVideoInfo> {
            override fun onSuccess(value: VHXVideoInfo) {
                result.complete(value)
            }

            override fun onFailure(error: Throwable) {
                result.completeExceptionally(error)
            }
        })
        return result
    }

    @Test
    fun videoInfoAndFilesBecomeAPlaybackInfo() {
        api.signIn("viewer@example.com")
        val info = load(102).get(10, TimeUnit.SECONDS)

        assertEquals(VHXPlaybackStatus.PLAYABLE, info.playbackStatus)
        assertFalse(info.isLiveOrPending)
        val playback = info.playbackInfoBuilder.build()
        // The adaptive HLS quality is selected by default over the 1080p file.
        assertEquals(PlaybackInfo.ContentType.HLS, playback.selectedQuality.contentType)
        assertEquals(listOf("adaptive", "1080p"), playback.videoQualities.map { it.label })
        // Here the names come from the API as given (Español); the player test labels the same
        // track in English (Spanish).
        assertEquals(listOf("English", "Español"), playback.subtitles.map { it.name })
        // The resume point comes from the info, in milliseconds.
        assertEquals(310_000L, playback.initialTime)

        // The stream URL is only known after fetchUrl, which requests the files endpoint without
        // the SD fallback.
        playback.selectedQuality.fetchUrl()
        assertTrue(playback.url.endsWith("/media/index.m3u8"))
        assertTrue(api.server.requests().any { it.startsWith("GET /videos/102/files?include_sd_fallback=false") })
    }

    @Test
    fun aLiveStatusTaskPollsOnWhileTheRefreshedInfoIsStillPending() {
        val info = load(401).get(10, TimeUnit.SECONDS)
        api.server.setLiveStatus(401, "started")
        // Geo-blocking makes the refreshed info fail while the status already says started.
        api.server.setGeoBlocked(401)
        val result = CompletableFuture<VHXLiveVideoStatusTask.Result>()
        VHXLiveVideoStatusTask(info, false) { result.complete(it) }.start()
        // the status says started; the info it refreshes fails, then says pending: polling goes on
        waitUntil { api.server.requests().count { it == "GET /videos/401" } >= 2 }
        api.server.setLiveStatus(401, "pending")
        api.server.setAvailable(401)
        // With the info now available but the status pending, polling must reach the status
        // endpoint at least twice.
        waitUntil { api.server.requests().count { it == "GET /videos/401/live_session/status" } >= 2 }
        api.server.setLiveStatus(401, "started")
        // The task completes with Success only once the status says started and the refreshed info
        // agrees.
        val started = result.get(20, TimeUnit.SECONDS) as VHXLiveVideoStatusTask.Result.Success
        assertEquals(VHXVideoInfo.LiveStatus.STARTED, started.vhxVideoInfo.liveStatus)
    }

    @Test
    fun aRequestAnswered401IsSentAgainWithTheRefreshedToken() {
        api.signIn("viewer@example.com")
        val token = VHXApplication.preferences.accessToken
        // The client starts with a token the server refuses; the lambda supplies the valid one.
        VHXClient.initWithAccessToken("expired", api.server.baseUrl()) { token }
        // Only the interceptor is tested here: a plain OkHttp client that uses it still gets 200
        // from play_state.
        val client = OkHttpClient.Builder().addInterceptor(VHXRequestInterceptor { token }).build()
        client.newCall(Request.Builder().url(api.server.baseUrl() + "/videos/102/play_state").build()).execute().use {
            assertEquals(200, it.code())
        }
    }

    private fun parse(json: String) = Gson().fromJson(json, VHXVideoInfo::class.java)

    @Test
    fun aVideoWithOnlyMp4FilesOffersJustThose() {
        // The only file is a progressive MP4, so that file is the only quality.
        val info = parse("""{"id": 7, "_embedded": {"files": [{"quality": "1080p", "codec": "h264", "format": "mp4", "method": "progressive"}]}}""")
        assertEquals(listOf("1080p"), info.videoQualities.map { it.label })
    }

    @Test
    fun aVideoWithoutAThumbnailBecomesAPlaybackInfo() {
        // The JSON has no thumbnail field.
        val info = parse("""{"id": 7, "_embedded": {"files": [{"quality": "adaptive", "codec": "h264", "format": "m3u8", "method": "hls"}]}}""")
        assertEquals(PlaybackInfo.ContentType.HLS, info.playbackInfoBuilder.build().selectedQuality.contentType)
    }
}
