/*
 * Small view helpers: padding, fading show and hide, lazy child lookup, inflating into a group,
 * listing children, detaching, hiding the keyboard and lambda listeners. The animated show and
 * hide work on the same two properties, alpha and visibility, and each leaves alpha at 1 when it
 * ends.
 */
package tv.vhx.extension

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

fun View.setPadding(size: Int) = setPadding(size, size, size, size)

/**
 * Unnamed sides keep their current padding, so setPadding(top = 8) changes only the top.
 */
fun View.setPadding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom) =
    setPadding(left, top, right, bottom)

/**
 * Makes the view visible, fading it in when [animate].
 */
fun View.show(animate: Boolean = false) {
    // Fades only from a not-visible state; alpha starts at 0 so the fade begins transparent.
    if (animate && visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f)
    } else {
        visibility = View.VISIBLE
    }
}

/**
 * Removes the view from the layout, fading it out first when [animate].
 */
fun View.hide(animate: Boolean = false) {
    if (animate && visibility == View.VISIBLE) {
        // Only a visible view fades; the end action hides it and puts alpha back to 1, so a later
        // plain show() draws it opaque.
        animate().alpha(0f).withEndAction {
            visibility = View.GONE
            alpha = 1f
        }
    } else {
        visibility = View.GONE
    }
}

/**
 * The child view with the [id], found when first read.
 */
fun <T : View> View.lazyBind(@IdRes id: Int): Lazy<T?> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }

fun ViewGroup.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

/**
 * Builds a new list on each read, in child index order.
 */
val ViewGroup.children: List<View>
    get() = (0 until childCount).map { getChildAt(it) }

fun View.removeFromParent() {
    (parent as? ViewGroup)?.removeView(this)
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
}

fun View.onLongClick(listener: (View) -> Boolean) = setOnLongClickListener(listener)

/**
 * Each callback is optional; a missing one makes that TextWatcher method do nothing.
 */
fun TextView.addOnTextChangedListener(
    beforeTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null,
    onTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null,
    afterTextChanged: ((Editable?) -> Unit)? = null
) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        beforeTextChanged?.invoke(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        onTextChanged?.invoke(s, start, before, count)
    }

    override fun afterTextChanged(s: Editable?) {
        afterTextChanged?.invoke(s)
    }
})
