/*
 * Walks the TV sign-in and purchase steps in TvHomeActivity against an ApiReplacement. Cases cover
 * activation by code, password sign-in, sign-up with a taken e-mail and then a new one, a buy step
 * with no store, and the activation code kept across recreation. Tests press views by id through
 * the local click overload and poll with waitUntil; gateClosed tells when no GateFragment is left.
 * The step description is read line by line: line index 1 is expected to hold the activation
 * address and index 4 the code.
 */
package tv.vhx.tv.steps

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import tv.vhx.ApiReplacement
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.billing.BillingViewModel
import tv.vhx.launch
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.signInWithPassword
import tv.vhx.ui.access.AccessViewModel
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvStepsTest {

    private val api = ApiReplacement()

    @After
    fun stopApi() = api.stop()

    /**
     * True once every GateFragment has left the activity's manager.
     */
    private fun TvHomeActivity.gateClosed() = supportFragmentManager.fragments.none { it is GateFragment }

    /**
     * The lookup is not null-checked, so a missing id throws.
     */
    private fun TvHomeActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun activationCodeEnteredOnTheSiteSignsInAndClosesTheGate() {
        val activity = launch(TvHomeActivity::class.java)
        activity.click(R.id.gate_primary_button) // the welcome gate's "Sign in"
        // Re-read on every call; empty until the description view exists.
        val description = { activity.findViewById<TextView>(R.id.subscription_step_description)?.text?.lines().orEmpty() }
        // Line index 4 fills only once the code has arrived.
        waitUntil { description().getOrNull(4).orEmpty().isNotBlank() }
        assertEquals("https://example.vhx.tv/activate", description()[1])

        // The code is shown with spaces, which are removed before the server activates it; that
        // activation is what signs the TV in.
        api.server.activateCode(description()[4].replace(" ", ""), 101)
        waitUntil { activity.gateClosed() }
        // The signed-in e-mail is the one the replacement ties to this activation.
        assertTrue(VHXApplication.preferences.isLoggedIn())
        assertEquals("lapsed@example.com", VHXApplication.preferences.getUserEmail())
        // The content behind the gate is shown again.
        assertFalse(activity.contentFragment!!.isHidden)
    }

    @Test
    fun thePasswordButtonSignsInWithTheGatesEmailAndPassword() {
        val activity = launch(TvHomeActivity::class.java)
        activity.signInWithPassword("viewer@example.com")
        waitUntil { activity.gateClosed() }
        assertEquals("viewer@example.com", VHXApplication.preferences.getUserEmail())
    }

    @Test
    fun signUpWithATakenEmailShowsItsDialogWithANewOneCreatesTheAccount() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        val activity = launch(TvHomeActivity::class.java)
        // TvodGateFragment is pushed directly; its create-account button opens the sign-up form.
        activity.navigateToFragment(TvodGateFragment())
        waitUntil { activity.findViewById<View>(R.id.subscription_create_account)?.isShown == true }
        activity.click(R.id.subscription_create_account)
        waitUntil { activity.findViewById<View>(R.id.new_account_email_field) != null }

        // Fills the inputs nested in the e-mail and password field views, then waits for Continue
        // to become enabled before pressing it.
        fun signUp(email: String) {
            activity.findViewById<View>(R.id.new_account_email_field).findViewById<EditText>(R.id.input).setText(email)
            activity.findViewById<View>(R.id.new_account_password_field).findViewById<EditText>(R.id.input).setText("secret7")
            waitUntil { activity.findViewById<Button>(R.id.new_account_continue_button).isEnabled }
            activity.click(R.id.new_account_continue_button)
        }
        signUp("viewer@example.com")
        // The single gate present right after the first attempt; its dialog is one of its child
        // fragments.
        val gate = activity.supportFragmentManager.fragments.filterIsInstance<GateFragment>().single()
        val dialog = { gate.childFragmentManager.fragments.filterIsInstance<TvFullScreenDialog>().firstOrNull() }
        // Waits for the dialog's view, not just the fragment.
        waitUntil { dialog()?.view != null }
        assertEquals("This e-mail already has an account.", dialog()!!.requireView().findViewById<TextView>(R.id.title).text.toString())
        dialog()!!.requireView().findViewById<Button>(R.id.negativeButton).performClick() // "Try another e-mail"

        signUp("newcomer@example.com")
        waitUntil { activity.gateClosed() }
        assertTrue(VHXApplication.preferences.isLoggedIn())
        assertEquals("newcomer@example.com", VHXApplication.preferences.getUserEmail())
        // Two POSTs, because the refused attempt also reached the server.
        assertEquals(2, api.server.requests().count { it == "POST /customers" })
    }

    @Test
    fun theBuyStepWithNoStoreGrantsNothing() {
        VHXApplication.preferences.setBrowsingEnabled(true)
        api.signIn("lapsed@example.com")
        val activity = launch(TvHomeActivity::class.java)
        val access = ViewModelProvider(activity)[AccessViewModel::class.java]
        // Access is checked directly through the activity-scoped view models, and the gate below
        // is built from the result.
        access.verifyTvodAccess(500, 3, ViewModelProvider(activity)[BillingViewModel::class.java])
        waitUntil { access.lastTvodAccessLiveData.value != null }
        activity.navigateToFragment(TvodGateFragment.newInstance(access.lastTvodAccessLiveData.value!!))
        // The step counts as drawn once its description has text.
        waitUntil { activity.findViewById<TextView>(R.id.subscription_step_description)?.text?.isNotEmpty() == true }

        // no store: no price to buy or rent at, and nothing reached the VHX API
        assertFalse(activity.findViewById<View>(R.id.subscription_buy_button).isShown)
        assertFalse(activity.findViewById<View>(R.id.subscription_rent_button).isShown)
        assertFalse(activity.findViewById<View>(R.id.subscription_create_account).isShown)
        assertFalse(access.lastTvodAccessLiveData.value!!.hasAccess)
        // No PUT under the customers path was sent.
        assertTrue(api.server.requests().none { it.startsWith("PUT /customers/") })
    }

    @Test
    fun theActivationCodeStaysShownWhenTheStepIsShownAgain() {
        val activity = launch(TvHomeActivity::class.java)
        activity.click(R.id.gate_primary_button)
        val description = { a: TvHomeActivity -> a.findViewById<TextView>(R.id.subscription_step_description)?.text?.lines().orEmpty() }
        waitUntil { description(activity).getOrNull(4).orEmpty().isNotBlank() }
        val code = description(activity)[4]
        // With the replacement stopped after the code is read, the recreated step can only show a
        // code it kept.
        api.stop() // no new code comes: the step shows the one it has

        activity.recreate()
        ShadowLooper.idleMainLooper()
        val recreated = ReflectionHelpers.getField<ActivityController<TvHomeActivity>>(shadowOf(activity), "controller").get()
        // isLaidOut ensures the description belongs to a drawn step before it is read.
        waitUntil { recreated !== activity && recreated.findViewById<TextView>(R.id.subscription_step_description)?.isLaidOut == true }
        // The same code sits at line index 4 after recreation.
        assertEquals(code, description(recreated)[4])
    }
}
