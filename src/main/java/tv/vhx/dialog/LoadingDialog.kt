package tv.vhx.dialog

import android.app.Activity
import androidx.appcompat.app.AppCompatDialog
import tv.vhx.R

/**
 * A spinner over the activity while it waits for work to end; the app dismisses it.
 */
class LoadingDialog private constructor(activity: Activity) : AppCompatDialog(activity) {

    companion object {

        fun show(activity: Activity): LoadingDialog = LoadingDialog(activity).apply { show() }
    }

    init {
        setContentView(R.layout.dialog_loading)
        setCancelable(false)
    }
}
