/*
 * Customer identity as the API returns it. Every field is nullable and defaults to null, so a
 * partial response still builds.
 */
package tv.vhx.api.models

data class Customer(
    val id: Long? = null,
    val email: String? = null,
    val name: String? = null
)
