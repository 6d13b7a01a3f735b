package tv.vhx.util.ui

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExpandableTextViewTest {

    private val states = mutableListOf<Boolean>()

    private fun description(html: String): ExpandableTextView {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
        return ExpandableTextView(activity).apply {
            // A 200 px width makes the long text wrap past 3 lines.
            activity.setContentView(this, ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT))
            setDescriptionHtml(html)
            maxLines = 3
            setOnViewStateChange { states += it }
            // Idling runs layout, which decides whether the text is cut.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun aCutDescriptionExpandsWhenTappedAndCollapsesOnReset() {
        val view = description("<p>${"A long description of the video. ".repeat(40)}</p>")

        view.performClick()
        // Expanded means no line limit.
        assertEquals(Int.MAX_VALUE, view.maxLines)
        view.resetDescriptionView()
        assertEquals(3, view.maxLines)
        assertEquals(listOf(true, false), states)
    }

    @Test
    fun aDescriptionThatFitsExpandsOnlyWhenEllipsizedAlways() {
        val view = description("<b>Short</b>")
        assertEquals("Short", view.text.toString())

        view.performClick()
        // The text fits in 3 lines, so a tap does not expand it.
        assertEquals(3, view.maxLines)

        view.setEllipsizeAlways(true)
        // With ellipsizeAlways an ellipsis is added even to text that fits, and a tap then expands
        // it.
        assertEquals("Short\u2026", view.text.toString())
        view.performClick()
        assertEquals("Short", view.text.toString())
        assertEquals(listOf(true), states)
    }
}
