/*
 * Inflates a title, a description, a text input and a check box into a vertical, focusable,
 * clickable row. It sets them up from two XML attributes, the title text and an input type. The
 * input is shown only when an input type other than zero is given, and the check box is made
 * visible only by setChecked.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.isVisible
import tv.vhx.R

/**
 * One action of a TV sign-in, sign-up or purchase step: a title ("android:text") and a
 * description; a field has a text input (R.id.input, with the "android:inputType" given), an option
 * a check box.
 */
class TvIasActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleView: TextView
    private val descriptionView: TextView
    private val input: AppCompatEditText
    private val checkBox: CheckBox

    init {
        orientation = VERTICAL
        isFocusable = true
        isClickable = true
        View.inflate(context, R.layout.view_tv_ias_action, this)
        titleView = findViewById(R.id.tv_ias_action_title)
        descriptionView = findViewById(R.id.tv_ias_action_description)
        input = findViewById(R.id.input)
        checkBox = findViewById(R.id.tv_ias_action_check)
        // The attributes are read by their index in this array, 0 for the text and 1 for the input
        // type; the typed array has to be recycled once read.
        val values = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text, android.R.attr.inputType))
        titleView.text = values.getText(0)
        val inputType = values.getInt(1, 0)
        values.recycle()
        // An input type of 0 (absent or none) removes the input, as for an option row.
        input.isVisible = inputType != 0
        if (inputType != 0) input.inputType = inputType
    }

    var title: CharSequence?
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    var description: CharSequence?
        get() = descriptionView.text
        set(value) {
            descriptionView.text = value
            // A null or empty description hides its view so it takes no space.
            descriptionView.isVisible = !value.isNullOrEmpty()
        }

    /** Whether the input takes text. */
    var isEditable: Boolean
        get() = input.isEnabled
        set(value) {
            input.isEnabled = value
        }

    fun setChecked(checked: Boolean) {
        // Checking a row is what reveals its check box, so a row becomes an option on first use.
        checkBox.isVisible = true
        checkBox.isChecked = checked
    }
}
