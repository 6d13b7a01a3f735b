package tv.vhx.api.models.subscription

/**
 * The rule for a new customer's password.
 */
object Password {

    private const val MIN_LENGTH = 6

    fun isValidPassword(password: String?): Boolean = password != null && password.isNotBlank() && password.length >= MIN_LENGTH
}
