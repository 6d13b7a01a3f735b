/*
 * Header row for a collection list that inflates its layout into itself, pads its content by
 * device type, and exposes a title plus two optional click callbacks. Setting
 * onTitleDropdownAction or onSortButtonAction wires the matching view. A non-null value adds the
 * caret or shows the sort button, and installs a listener that calls that value. Null removes the
 * listener. On mobile devices both listeners disable their view for one second after each click to
 * absorb repeated taps.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class CollectionDetailsHeaderRow : RelativeLayout {

    private val headerTextView: TextView
    private val headerSortButton: View

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        // The two shorter constructors delegate here, so this is the only place the view fields
        // are set; inflation must come first or the lookups below find nothing.
        inflate(context, R.layout.collection_header_row, this)

        headerTextView = findViewById(R.id.collection_select_button)
        headerSortButton = findViewById(R.id.collection_sort_button)

        // Tablets get tablet_browse_padding and every other device type gets phone_browse_padding.
        val padding = when (Device.type) {
            Device.Type.TABLET -> resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
            else -> resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
        }
        // The ?. skips padding if the layout lacks this view; only left and right change, while
        // top and bottom keep the layout's own values.
        findViewById<View>(R.id.collection_header_content)
            ?.apply {
                this.setPadding(
                    padding,
                    this.paddingTop,
                    padding,
                    this.paddingBottom
                )
            }
    }

    /**
     * There is no backing field: the title is whatever the header text view currently shows, and
     * setting it writes straight into that view.
     */
    var title: String?
        get() = headerTextView.text?.toString()
        set(value) = headerTextView.setText(value)

    /**
     * Each assignment replaces the previous click listener, so only the latest callback is ever
     * called.
     */
    var onTitleDropdownAction: (() -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                headerTextView.apply {
                    // Puts the theme's dropDownCaretDrawable in the right-hand slot of the text
                    // view at its intrinsic size.
                    setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(
                            this@CollectionDetailsHeaderRow.context,
                            ThemeManager.getAttributeDrawable(
                                this@CollectionDetailsHeaderRow.context,
                                R.attr.dropDownCaretDrawable
                            )
                        ),
                        null
                    )

                    setOnClickListener(object : View.OnClickListener {
                        // Lock period of the tap guard, one second, which is 1000 ms.
                        private val duration = TimeUnit.SECONDS.toMillis(1)

                        override fun onClick(view: View) {
                            // On mobile the view stops taking clicks and is re-enabled 1000 ms
                            // later, so a quick double tap calls value once; other device types
                            // are not throttled.
                            if (Device.isMobile()) {
                                isClickable = false
                                postDelayed(
                                    {
                                        isClickable = true
                                    }, duration
                                )
                            }

                            // Runs on the click that starts the lock too, so the first tap is
                            // never lost.
                            value()
                        }
                    })
                }
            } else {
                headerTextView.apply {
                    // Clears the caret set above along with any other compound drawables.
                    setCompoundDrawables(null, null, null, null)
                    setOnClickListener(null)
                }
            }
        }

    var onSortButtonAction: (() -> Unit)? = null
        set(value) {
            field = value
            // A non-null callback makes the sort button visible and clickable through the listener
            // below.
            if (value != null) {
                headerSortButton.apply {
                    visibility = View.VISIBLE
                    setOnClickListener(object : View.OnClickListener {
                        private val duration = TimeUnit.SECONDS.toMillis(1)
                        override fun onClick(view: View) {
                            if (Device.isMobile()) {
                                // Same one-second guard as the title listener, applied to the sort
                                // button on mobile only.
                                setClickable(false)
                                postDelayed(
                                    {
                                        setClickable(true)
                                    }, duration
                                )
                            }
                            value()
                        }
                    })
                }
            } else {
                // GONE rather than INVISIBLE frees the button's space in the row, and clearing the
                // listener drops the reference to the old callback.
                headerSortButton.visibility = View.GONE
                headerSortButton.setOnClickListener(null)
            }
        }
}
