package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AlertDialog

/**
 * The activity the context belongs to.
 */
val Context.asActivity: Activity?
    get() = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.asActivity

/**
 * Builds and shows a dialog, unless the activity is finishing.
 */
fun Context.showDialogIfNotFinishing(builder: (AlertDialog.Builder) -> Unit) {
    val activity = asActivity
    if (activity == null || activity.isFinishing) {
        return
    }
    AlertDialog.Builder(activity).also(builder).show()
}
