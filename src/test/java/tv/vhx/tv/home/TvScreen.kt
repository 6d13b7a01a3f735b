package tv.vhx.tv.home

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import tv.vhx.R
import tv.vhx.waitUntil

/** The texts the activity's screen shows, in view order. */
fun Activity.shownTexts(): List<String> = mutableListOf<String>().also { collect(window.decorView, it) }

/**
 * A hidden view is skipped along with everything under it, so the gates hidden below the top one
 * never add their texts.
 */
private fun collect(view: View, texts: MutableList<String>) {
    if (!view.isShown) return
    if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
    if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i), texts)
}

/** Clicks what shows [text], as a remote's OK on it: the nearest view that takes clicks. */
fun Activity.click(text: String) {
    var view: View? = find(window.decorView, text)
    // Climbs from the matched text to the nearest ancestor with a click listener, since a label
    // often sits inside the row that takes the click.
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    // Throws when no shown view has exactly this text, or when nothing above it listens for
    // clicks.
    view!!.performClick()
}

private fun find(view: View, text: String): View? = when {
    !view.isShown -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}

/** Waits until the screen shows all [texts]; on timeout, says what it shows. */
fun Activity.waitForTexts(vararg texts: String) {
    try {
        waitUntil { shownTexts().containsAll(texts.toList()) }
    } catch (e: AssertionError) {
        // Replaces the bare timeout error so that a failure lists what the screen actually showed.
        throw AssertionError("waiting for ${texts.toList()}, shown: ${shownTexts()}")
    }
}

/** The view [id] of the gate on top: the gates below it stay in the layout, hidden. */
fun TvHomeActivity.gateView(id: Int): View = supportFragmentManager.findFragmentById(R.id.gate_container)!!.requireView().findViewById(id)

/** Signs [email] in from the welcome gate on top: its "Sign in", the password button, then the e-mail and password. */
fun TvHomeActivity.signInWithPassword(email: String) {
    findViewById<View>(R.id.gate_primary_button).performClick()
    // The password button must appear and then go away before the gate lookups below, or they
    // would reach the welcome gate instead of the sign-in gate.
    waitUntil { findViewById<View>(R.id.password_button) != null }
    findViewById<View>(R.id.password_button).performClick()
    waitUntil { findViewById<View>(R.id.password_button) == null }
    (gateView(R.id.gate_email_field) as EditText).setText(email)
    (gateView(R.id.gate_password_field) as EditText).setText("secret")
    // The gate's primary button, not the activity's, so the click reaches the sign-in gate on top.
    gateView(R.id.gate_primary_button).performClick()
}
