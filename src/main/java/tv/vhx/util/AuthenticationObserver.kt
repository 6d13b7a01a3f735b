package tv.vhx.util

/**
 * Told when the customer signs in or out.
 */
interface AuthenticationObserver {
    fun onAuthenticateStateChanged(isAuthenticated: Boolean)
}
