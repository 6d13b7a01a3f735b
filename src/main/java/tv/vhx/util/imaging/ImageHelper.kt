/*
 * Loads images with Glide, either straight into a view or into a callback target that receives the
 * drawable, or null on failure.
 */
package tv.vhx.util.imaging

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

object ImageHelper {

    /**
     * A null view is ignored; the URL goes to the loadImage extension with its theme placeholder.
     */
    fun load(imageView: ImageView?, url: String?) {
        imageView?.loadImage(url)
    }

    fun load(target: BitmapTarget, url: String?) {
        GlideApp.with(target.context).load(url).into(target)
    }

    /**
     * Receives the image of a load, or null when it fails.
     */
    abstract class BitmapTarget(val context: Context) : CustomTarget<Drawable>() {

        abstract fun onBitmapLoaded(bitmapDrawable: Drawable?)

        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = onBitmapLoaded(resource)

        override fun onLoadFailed(errorDrawable: Drawable?) = onBitmapLoaded(null)

        /**
         * Nothing from the drawable is held here, so a cleared load has nothing to release.
         */
        override fun onLoadCleared(placeholder: Drawable?) {}
    }
}
