/*
 * Nullable numbers read as zero when null, otherwise as they are.
 */
package tv.vhx.extension

fun Int?.orZero(): Int = this ?: 0

fun Long?.orZero(): Long = this ?: 0L
