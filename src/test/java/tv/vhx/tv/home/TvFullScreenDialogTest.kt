/*
 * Checks TvFullScreenDialog on a bare FragmentActivity without any API. Each test builds the
 * dialog through newInstance and its chained setters and shows it. It then idles the main looper
 * so the fragment transaction runs and requireView has a view. The first test sets every part and
 * follows an OK click through its listener, the dismiss listener and removal from the manager. The
 * second sets only a title and checks how each unset part is hidden.
 */
package tv.vhx.tv.home

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tv.vhx.R

@RunWith(RobolectricTestRunner::class)
class TvFullScreenDialogTest {

    @Test
    fun showsTextsAndButtonsAndCallsListeners() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Counted by the listeners; each must be exactly 1 after one OK click.
        var okClicks = 0
        var dismissals = 0
        val dialog = TvFullScreenDialog.newInstance("Unavailable", "Not in your region")
            .setFooterText("Try later")
            .setPositiveButton(R.string.general_ok_button) { okClicks++ }
            .setNegativeButton(R.string.general_cancel_button)
            .setOnDismissListener { dismissals++ }
        dialog.show(activity.supportFragmentManager, showAppVersion = true)
        // show only commits a transaction; without idling, requireView would throw.
        ShadowLooper.idleMainLooper()

        val view = dialog.requireView()
        assertEquals("Unavailable", view.findViewById<TextView>(R.id.header)!!.text.toString())
        assertEquals("Not in your region", view.findViewById<TextView>(R.id.title)!!.text.toString())
        assertEquals("Try later", view.findViewById<TextView>(R.id.footerText)!!.text.toString())
        // No error code was set; its view is INVISIBLE, which keeps its layout space, not GONE.
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.errorCodeText)!!.visibility)
        // Visible because showAppVersion is true.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.app_version)!!.visibility)
        assertEquals("Cancel", view.findViewById<Button>(R.id.negativeButton)!!.text.toString())
        val ok = view.findViewById<Button>(R.id.positiveButton)!!
        assertEquals("OK", ok.text.toString())

        ok.performClick()
        // Dismissal runs through the fragment manager, so the looper is idled again before the
        // counts and the empty list are checked.
        ShadowLooper.idleMainLooper()
        assertEquals(1, okClicks)
        assertEquals(1, dismissals)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun hidesWhatIsNotSet() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The title is given as a string resource and resolves to OK.
        val dialog = TvFullScreenDialog.newInstance(title = R.string.general_ok_button)
        dialog.show(activity.supportFragmentManager)
        ShadowLooper.idleMainLooper()

        val view = dialog.requireView()
        assertEquals("OK", view.findViewById<TextView>(R.id.title)!!.text.toString())
        // An unset footer is INVISIBLE, while unset buttons, and the app version without
        // showAppVersion, are GONE.
        assertEquals(View.INVISIBLE, view.findViewById<View>(R.id.footerText)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.positiveButton)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.negativeButton)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.app_version)!!.visibility)
    }
}
