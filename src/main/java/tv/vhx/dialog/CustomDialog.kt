package tv.vhx.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatDialog

/**
 * A dialog of the app's own layout.
 */
class CustomDialog(context: Context) : AppCompatDialog(context) {

    /**
     * Makes a [CustomDialog] showing the [layout], whose views are under [rootView].
     */
    open class Builder(context: Context, @LayoutRes layout: Int) {

        private val dialog = CustomDialog(context)

        val rootView: View = LayoutInflater.from(context).inflate(layout, null)

        init {
            dialog.setContentView(rootView)
        }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener) = dialog.setOnDismissListener(listener)

        /**
         * Fills the screen with the dialog, or sizes it to its layout.
         */
        fun setFullscreen(fullscreen: Boolean) {
            val size = if (fullscreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window?.setLayout(size, size)
        }

        fun show() = dialog.show()

        fun dismiss() = dialog.dismiss()
    }
}
