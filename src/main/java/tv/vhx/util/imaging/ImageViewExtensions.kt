package tv.vhx.util.imaging

import android.widget.ImageView
import androidx.annotation.DrawableRes
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Loads the image at the [url] into this view, showing the [placeholder] until it comes.
 */
fun ImageView.loadImage(url: String?, @DrawableRes placeholder: Int = ThemeManager.getPlaceholderDrawable(context)) {
    GlideApp.with(this).load(url).placeholder(placeholder).into(this)
}
