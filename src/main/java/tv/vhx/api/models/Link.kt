/*
 * One hyperlink. Its href is mutable and may be null.
 */
package tv.vhx.api.models

data class Link(var href: String?)
