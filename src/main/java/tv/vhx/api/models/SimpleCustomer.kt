package tv.vhx.api.models

/**
 * Only id and name may be null. getUserName depends on email being present.
 */
data class SimpleCustomer(
    val id: Long?,
    val name: String?,
    val email: String,
    val thumbnail: Thumbnail
) {
    // Falls back to the part of the e-mail before "@" when the name is missing or blank.
    fun getUserName(): String = name?.takeIf { it.isNotBlank() } ?: email.substringBefore("@")
}
