package tv.vhx

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import tv.vhx.home.HomeActivity
import tv.vhx.tv.home.TvHomeActivity
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start commands (README "Start"): the app launched from its launcher activity against the API
 * replacement; prints what its first screen shows and saves a screenshot in app/target.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server.
     */
    private val api = ApiReplacement()

    @After
    fun stopApi() = api.stop()

    @Test
    fun phone() {
        // a first start: the welcome gate over the Browse tab's rows
        start(HomeActivity::class.java, "phone", listOf("Welcome to VHX", "Sign in", "Browse", "Staff Picks"))
    }

    @Test
    @Config(qualifiers = "television")
    fun tv() {
        // Set before launch so the app reads it as it starts.
        VHXApplication.preferences.setBrowsingEnabled(true)
        // the Explore page: the featured row without a header, then the product's browse rows
        start(TvHomeActivity::class.java, "tv", listOf("Explore", "The Lighthouse Keepers", "Staff Picks"))
    }

    private fun start(activityClass: Class<out Activity>, name: String, expected: List<String>) {
        val activity = launch(activityClass)
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        // A timeout is caught so the printout and screenshot are still made; the final assertion
        // reports what was missing.
        runCatching { waitUntil { texts.clear(); collectTexts(root, texts); texts.containsAll(expected) } }
        // Two more seconds let the screen settle before it is captured.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        texts.clear()
        collectTexts(root, texts)
        println("== $name app shows: ${texts.joinToString(" | ")}")
        // Bitmap.createBitmap throws on a zero width or height, so a root not laid out still gets
        // a 1×1 image.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory of the test run.
        File("target/start-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(texts.toString(), texts.containsAll(expected))
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        // isShown is false if the view or any ancestor is hidden, so hidden texts are not counted.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
