/*
 * A Glide transition factory that gives every drawable load a 200 ms cross-fade, whatever its data
 * source and whether or not it is the first resource.
 */
package tv.vhx.tv.details

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.request.transition.TransitionFactory

internal object TvItemDetailsFragmentBackgroundCrossFade : TransitionFactory<Drawable> {
    override fun build(dataSource: DataSource, isFirstResource: Boolean): Transition<Drawable> {
        // Passing false disables fading out the previous drawable, so the new image only fades in
        // over it.
        return DrawableCrossFadeTransition(200, false)
    }
}
