package tv.vhx.util.download

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.ApiReplacement
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.ui.DownloadActionHandler

@RunWith(RobolectricTestRunner::class)
class DownloadActionHandlerTest {

    private lateinit var api: ApiReplacement
    private lateinit var activity: AppCompatActivity
    private val done = mutableListOf<String>()
    /**
     * Built once per test instance. Its callbacks only append to done, so a test can check which
     * ran and in what order.
     */
    private val handler = DownloadActionHandler.Builder().build(onRemoved = { done += "removed" }, onStopped = { done += "stopped" })

    @Before
    fun setUp() {
        api = ApiReplacement()
        // Turned off so the download in the test is not limited to Wi-Fi.
        VHXApplication.preferences.isToSyncOverWifiOnly = false
        // The theme is set before setup() so the activity's views and dialogs are built with it.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.Theme_VHX_Dark) }.setup().get()
    }

    @After
    fun stop() = api.stop()

    /**
     * Blocks on the io scheduler for the offline store. It gives null when the video has no row,
     * as after a removal.
     */
    private fun status(videoId: Long): DownloadStatus? =
        VimeoOTTApiClient.offlineContentApi.allVideos.subscribeOn(Schedulers.io()).blockingGet().firstOrNull { it.id == videoId }?.status

    /**
     * Polls for up to 20 s and runs the main looper between checks so posted callbacks get to run.
     * On timeout, check throws IllegalStateException.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun confirm() {
        // The dialog is shown through main-looper posts, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun eachStatusLeadsToItsAction() {
        api.signIn("viewer@example.com")
        DLManager.onResume()

        // NONE starts a download, and no callback is expected for it.
        handler.resolveAction(activity, 104, DownloadStatus.NONE)
        waitFor("the download") { status(104) == DownloadStatus.COMPLETED }

        DLManager.enqueue(105)
        // QUEUED asks to stop the download, which the dialog confirms.
        handler.resolveAction(activity, 105, DownloadStatus.QUEUED)
        confirm()
        waitFor("the stop") { status(105) == DownloadStatus.STOPPED }

        // COMPLETED asks to remove the download, which the dialog confirms.
        handler.resolveAction(activity, 104, DownloadStatus.COMPLETED)
        confirm()
        waitFor("the removal") { status(104) == null && "removed" in done }
        assertEquals(listOf("stopped", "removed"), done)
    }

    @Test
    fun aSignedOutCustomerIsAskedToSignIn() {
        // Nobody has signed in, so only a toast follows and no callback runs.
        handler.resolveAction(activity, 104, DownloadStatus.NONE)
        assertEquals(activity.getString(R.string.library_offline_sign_in_message_error), ShadowToast.getTextOfLatestToast())
        assertTrue(done.isEmpty())
    }
}
