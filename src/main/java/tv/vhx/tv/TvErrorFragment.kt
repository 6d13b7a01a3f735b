/*
 * Sets the message and retry label in onCreate, then applies the optional white styling and the
 * focus trap when the view is created. A retry click disables the button and runs the retry
 * action. The button stays disabled until the host calls stopLoading. The styling and focus flags
 * are read only in onViewCreated, so their setters must be called before the view exists.
 */
package tv.vhx.tv

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.app.ErrorSupportFragment
import tv.vhx.R

/**
 * The TV app's error screen: a message and a retry button that runs the retry action and waits
 * (button disabled) until [stopLoading] is called on a new failure.
 */
class TvErrorFragment : ErrorSupportFragment() {

    /**
     * When null, a retry click only disables the button.
     */
    private var retryAction: (() -> Unit)? = null
    private var whiteIconAndText = false
    private var focusKept = false

    companion object {
        fun newInstance(onRetry: () -> Unit) = TvErrorFragment().apply { retryAction = onRetry }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        message = getString(R.string.general_errors_generic_check_connection_error)
        buttonText = getString(R.string.general_retry_button)
        // Disabling first stops repeated clicks from starting more than one retry.
        buttonClickListener = View.OnClickListener { button ->
            button.isEnabled = false
            retryAction?.invoke()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (whiteIconAndText) {
            view.findViewById<TextView>(R.id.message)?.setTextColor(Color.WHITE)
            view.findViewById<ImageView>(R.id.image)?.setColorFilter(Color.WHITE)
        }
        if (focusKept) {
            view.findViewById<View>(R.id.button)?.apply {
                // Pointing every D-pad direction back at the button keeps focus on it.
                nextFocusUpId = id
                nextFocusDownId = id
                nextFocusLeftId = id
                nextFocusRightId = id
            }
        }
    }

    fun stopLoading() {
        // Does nothing when the view does not exist.
        view?.findViewById<View>(R.id.button)?.isEnabled = true
    }

    fun setRetryAction(action: () -> Unit) {
        retryAction = action
    }

    fun useWhiteIconAndText() {
        whiteIconAndText = true
    }

    fun setBackgroundColor(color: Int) {
        backgroundDrawable = ColorDrawable(color)
    }

    fun setBackgroundAlpha(alpha: Int) {
        // Changes only a drawable already set, so call it after setBackgroundColor; Drawable alpha
        // runs 0 to 255.
        backgroundDrawable?.alpha = alpha
    }

    fun preventFocusEscape() {
        focusKept = true
    }
}
