/*
 * True only for non-null strings fully matching Android's email pattern.
 */
package tv.vhx.extension

import android.util.Patterns

fun String?.isEmail(): Boolean = this != null && Patterns.EMAIL_ADDRESS.matcher(this).matches()
