/*
 * Draws the profile header from the app's stored preferences each time the row is bound, and
 * calling refreshUserInfo makes that happen again. A signed-in customer sees avatar, name and
 * e-mail. A signed-out customer sees a signed-out text and a sign-in button that opens the access
 * gate.
 */
package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.ui.AvatarView

/**
 * The top of the profile: the signed-in customer's avatar, name and e-mail, or a sign-in button.
 */
class ProfileHeaderPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    init {
        layoutResource = R.layout.preference_profile_header
        // The row itself takes no clicks; only the sign-in button inside it reacts.
        isSelectable = false
    }

    /** Shows the customer's details anew (after a sign-in or a change of name). */
    fun refreshUserInfo() = notifyChanged()

    /**
     * Reads the sign-in state and details afresh on every bind, so nothing shown is kept between
     * binds.
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val preferences = VHXApplication.preferences
        val isLoggedIn = preferences.isLoggedIn
        // The stored user name wins unless blank, then the customer's name, else "": a blank user
        // name with customer name "Ann" gives "Ann".
        @Suppress("DEPRECATION")
        val name = preferences.userName?.takeIf { it.isNotBlank() } ?: preferences.customer?.name.orEmpty()

        (holder.findViewById(R.id.profile_header_avatar) as? AvatarView)?.apply {
            visibility = if (isLoggedIn) View.VISIBLE else View.GONE
            // Initials come from the name, or from the e-mail when the name is blank.
            setInitialsFromString(name.ifBlank { preferences.userEmail.orEmpty() })
        }
        (holder.findViewById(R.id.profile_header_name) as? TextView)?.apply {
            text = if (isLoggedIn) name else context.getString(R.string.profile_signed_out_text)
        }
        (holder.findViewById(R.id.profile_header_email) as? TextView)?.apply {
            text = preferences.userEmail
            visibility = if (isLoggedIn) View.VISIBLE else View.GONE
        }
        holder.findViewById(R.id.profile_header_sign_in)?.apply {
            visibility = if (isLoggedIn) View.GONE else View.VISIBLE
            // The click does nothing unless the preference sits in a HomeActivity.
            setOnClickListener { (context as? HomeActivity)?.launchAccessGate() }
        }
    }
}
