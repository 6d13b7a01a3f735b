/*
 * Marker annotation with no members, kept at runtime for reflection.
 */
package tv.vhx.api.models

@Retention(AnnotationRetention.RUNTIME)
annotation class PurchaseType
