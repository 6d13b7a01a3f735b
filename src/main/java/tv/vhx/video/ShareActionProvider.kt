/*
 * Action provider whose view is a share icon button. A tap shares the current video through the
 * share builder when a video is set and the context leads to an activity.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.view.ActionProvider
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.extension.asActivity
import tv.vhx.util.SizeHelper
import tv.vhx.util.share.ShareIntentBuilder

/**
 * The share button of the video's top bar: shares the video's page.
 */
class ShareActionProvider(context: Context) : ActionProvider(context) {

    var item: Video? = null

    private var onActionListener: ((VHXVideoActionBar.Action) -> Unit)? = null

    fun setOnActionListener(listener: ((VHXVideoActionBar.Action) -> Unit)?) {
        onActionListener = listener
    }

    override fun onCreateActionView(): View {
        val button = ImageView(context)
        button.setImageResource(R.drawable.ic_share)
        button.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // A 48 dp minimum, converted to pixels, gives the icon a full-size touch target.
        val size = SizeHelper.getPixels(context, 48.0f)
        button.minimumWidth = size
        button.minimumHeight = size
        button.setOnClickListener { onPerformDefaultAction() }
        return button
    }

    override fun onPerformDefaultAction(): Boolean {
        // Without a video, or an activity to start the chooser from, the tap reports unhandled and
        // nothing opens.
        val video = item ?: return false
        val activity = context.asActivity ?: return false
        ShareIntentBuilder().buildForVideo(activity, video).show()
        return true
    }
}
