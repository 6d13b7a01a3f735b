package tv.vhx.tv.home

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import androidx.lifecycle.ViewModelProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import tv.vhx.ApiReplacement
import tv.vhx.VHXApplication
import tv.vhx.tv.home.explore.TvBrowseViewModel
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvHomeActivityTest {

    private val api = ApiReplacement()

    @After
    fun stopApi() = api.stop()

    @Test
    fun homeShowsTheExplorePageRows() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = Robolectric.buildActivity(TvHomeActivity::class.java).setup().visible().get()
        val texts = mutableListOf<String>()
        for (attempt in 0 until 50) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(100)
            texts.clear()
            collectTexts(activity.window.decorView, texts)
            if (texts.contains("Northern Lights") && texts.contains("Staff Picks")) break
        }
        // the Explore page: the featured row without a header, then the product's browse rows
        assertTrue(texts.toString(), texts.containsAll(listOf("Explore", "Northern Lights", "Staff Picks")))
        val rows = ViewModelProviders.of(activity).get(TvBrowseViewModel::class.java).adapter.items
        assertEquals(listOf(null, "Staff Picks", "New Releases", "Drama"), rows.map { it.headerItem.name })
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
