/*
 * Shows a short toast from a string resource, doing nothing when the context is null.
 */
package tv.vhx.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastHelper {

    fun showToast(context: Context?, @StringRes message: Int) {
        context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }
}
