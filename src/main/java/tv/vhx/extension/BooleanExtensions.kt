/*
 * Turns a Boolean into 1 for true and 0 for false.
 */
package tv.vhx.extension

fun Boolean.asInt(): Int = if (this) 1 else 0
