package tv.vhx.ui.access

import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.ApiReplacement
import tv.vhx.waitUntil
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.stackTag

@RunWith(RobolectricTestRunner::class)
class AuthGateFragmentTest {

    private val api = ApiReplacement()
    /**
     * One gate per test instance; signIn adds it to a new activity.
     */
    private val gate = AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN)

    @After
    fun stopApi() = api.stop()

    @Test
    fun signsInWithEmailAndPasswordAndCloses() {
        signIn("viewer@example.com", "secret")

        // The gate removes itself after a successful sign-in.
        waitUntil { !gate.isAdded }
        assertFalse(gate.isAdded)
        assertEquals("viewer@example.com", VHXApplication.preferences.userEmail)
        assertEquals(SubscriptionStatus.ACTIVE, VHXApplication.preferences.subscriptionStatus)
    }

    @Test
    fun wrongPasswordStaysOnTheGate() {
        signIn("viewer@example.com", "wrong")
        val message = gate.requireView().findViewById<TextView>(R.id.gate_message)!!

        // The message stays empty until the failed sign-in comes back.
        waitUntil { message.text.isNotEmpty() }
        assertEquals(gate.getString(R.string.gate_sign_in_failed_error), message.text.toString())
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }

    private fun signIn(email: String, password: String) {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The same stackTag serves as the fragment's tag and as its back stack entry's name.
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, gate, gate.stackTag).addToBackStack(gate.stackTag).commit()
        // Runs the add now, so requireView works on the next line.
        activity.supportFragmentManager.executePendingTransactions()
        gate.requireView().findViewById<EditText>(R.id.gate_email_field)!!.setText(email)
        gate.requireView().findViewById<EditText>(R.id.gate_password_field)!!.setText(password)
        gate.requireView().findViewById<TextView>(R.id.gate_primary_button)!!.performClick()
    }
}
