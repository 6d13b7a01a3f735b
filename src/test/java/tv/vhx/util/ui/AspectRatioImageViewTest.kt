package tv.vhx.util.ui

import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.ThumbnailType

@RunWith(RobolectricTestRunner::class)
class AspectRatioImageViewTest {

    private val exactly = { size: Int -> MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY) }

    @Test
    fun theSideNotConstrainedFollowsTheAspectRatio() {
        val view = AspectRatioImageView(VHXApplication.context)

        view.aspectRatio = ThumbnailType.DEFAULT.aspectRatio
        // Width drives the size: 320 × 9 / 16 = 180, overriding the exact height of 1000.
        view.measure(exactly(320), exactly(1000))
        assertEquals(320, view.measuredWidth)
        assertEquals(180, view.measuredHeight)

        view.aspectRatioConstraintBase = AspectRatioImageView.AspectRatioConstraintBase.HEIGHT
        view.setAspectRatio(ThumbnailType.VERTICAL.aspectRatio)
        // Height drives the size: 300 high gives 200 wide, a 2:3 ratio for VERTICAL.
        view.measure(exactly(1000), exactly(300))
        assertEquals(200, view.measuredWidth)
        assertEquals(300, view.measuredHeight)
    }
}
