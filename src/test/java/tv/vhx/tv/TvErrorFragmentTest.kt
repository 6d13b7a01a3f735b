/*
 * Checks showErrorFragment and removeErrorFragment on a host fragment. The first call adds a
 * TvErrorFragment as a child in the view with id CONTENT, and its button runs the retry action and
 * then disables itself. A second call keeps that one screen, swaps in the new action and enables
 * the button again. Removing leaves the host with no child fragments.
 */
package tv.vhx.tv

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tv.vhx.R
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment

@RunWith(RobolectricTestRunner::class)
class TvErrorFragmentTest {

    /**
     * Host whose only view is a FrameLayout with the CONTENT id, the container the helpers are
     * pointed at.
     */
    class Host : Fragment() {
        override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context).apply { id = CONTENT }
    }

    @Test
    fun errorScreenRetriesWaitsAndGoesAway() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.Theme_VHX_Tv_Browse)
        val host = Host()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, host).commitNow()
        var retries = 0

        host.showErrorFragment(viewId = CONTENT, onRetryListener = { retries++ })
        // Idling lets any posted fragment transaction run before the child fragments are read.
        ShadowLooper.idleMainLooper()
        val error = host.childFragmentManager.fragments.single() as TvErrorFragment
        val retry = error.requireView().findViewById<View>(R.id.button)!!
        retry.performClick()
        assertEquals(1, retries)
        assertFalse(retry.isEnabled)

        // failing again ends the wait and keeps one error screen, with the new action
        host.showErrorFragment(viewId = CONTENT, onRetryListener = { retries += 10 })
        // No idle is needed: the same button view is reused and is already enabled.
        assertTrue(retry.isEnabled)
        retry.performClick()
        assertEquals(11, retries)

        host.removeErrorFragment(null)
        ShadowLooper.idleMainLooper()
        assertTrue(host.childFragmentManager.fragments.isEmpty())
    }

    private companion object {
        const val CONTENT = 0x7f0f0001
    }
}
