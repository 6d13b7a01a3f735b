package tv.vhx.home

import android.os.Bundle
import tv.vhx.tvod.TvodDetailsFragment

/** The TVOD page opened from a video: it shows the purchase that holds the video. */
internal fun newTvodDetailsFragmentInstance(videoId: Long) = TvodDetailsFragment().apply {
    arguments = Bundle().apply { putLong(TvodDetailsFragment.VIDEO_ID_EXTRA, videoId) }
}
