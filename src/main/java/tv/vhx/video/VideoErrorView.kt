/*
 * Hidden view that, on showAs, shows a message for an error type and labels its single button
 * retry or disconnect. The button runs whatever callback was last set. The current type is kept
 * until hide, so callers can check what is shown.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R

/**
 * Covers the player with what went wrong and one action (retry, or disconnect from the cast device).
 */
class VideoErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    enum class ErrorType {
        TIMEOUT,
        CAST,
        CAST_NOT_SUPPORTED,
        NETWORK,
        GENERIC
    }

    /**
     * Null while hidden; showAs sets it and hide clears it.
     */
    private var errorType: ErrorType? = null
    private var actionPressed: (() -> Unit)? = null

    private val messageView: TextView
    private val actionButton: Button

    init {
        View.inflate(context, R.layout.video_error_view, this)
        orientation = VERTICAL
        // The inflated layout must provide both views; if either one is missing, this throws.
        messageView = findViewById<TextView>(R.id.video_error_message)!!
        actionButton = findViewById<Button>(R.id.video_error_action)!!
        actionButton.setOnClickListener { actionPressed?.invoke() }
        // Stays hidden until showAs is called.
        visibility = View.GONE
    }

    fun setActionPressed(action: () -> Unit) {
        actionPressed = action
    }

    fun getErrorType(): ErrorType? = errorType

    /**
     * Calling it again while shown just replaces the message and the button label.
     */
    fun showAs(type: ErrorType) {
        errorType = type
        messageView.setText(
            when (type) {
                ErrorType.TIMEOUT -> R.string.video_player_errors_timeout_message_error
                ErrorType.CAST -> R.string.video_player_errors_cast_message_error
                ErrorType.CAST_NOT_SUPPORTED -> R.string.video_player_errors_cast_not_supported_message_error
                ErrorType.NETWORK -> R.string.video_player_errors_network_message_error
                ErrorType.GENERIC -> R.string.video_player_playback_generic_message_error
            }
        )
        // Both cast error types get the disconnect label and every other type gets retry, but the
        // same callback runs either way.
        actionButton.setText(
            if (type == ErrorType.CAST || type == ErrorType.CAST_NOT_SUPPORTED) R.string.video_player_errors_disconnect_button
            else R.string.video_player_errors_retry_button
        )
        visibility = View.VISIBLE
    }

    fun hide() {
        errorType = null
        visibility = View.GONE
    }
}
