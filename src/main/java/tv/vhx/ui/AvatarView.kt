package tv.vhx.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.R
import tv.vhx.extension.lazyBind
import tv.vhx.util.imaging.GlideApp

/**
 * A customer's avatar: the initials of their name in a circle, covered by their picture once it loads.
 */
class AvatarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    init {
        inflate(context, R.layout.view_avatar, this)
    }

    private val initialsTextView: TextView? by lazyBind(R.id.avatar_initials)

    private val imageView: ImageView? by lazyBind(R.id.avatar_image)

    /**
     * Shows the first letters of the first and the last word of the [name].
     */
    fun setInitialsFromString(name: String) {
        val words = name.split(" ").filter { it.isNotBlank() }
        initialsTextView?.text = listOfNotNull(words.firstOrNull(), words.drop(1).lastOrNull())
            .joinToString("") { it.first().uppercase() }
    }

    fun loadAvatarFromUrl(url: String?) {
        imageView?.let { GlideApp.with(this).load(url).circleCrop().into(it) }
    }
}
