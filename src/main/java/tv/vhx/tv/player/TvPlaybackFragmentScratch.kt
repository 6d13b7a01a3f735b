package tv.vhx.tv.player

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

// SCRATCH (tv-details): compile-only stand-in for tv-player's TvPlaybackFragment; dropped at merge.
class TvPlaybackFragment : Fragment() {
    companion object {
        operator fun invoke(videoId: Long, collectionId: Long?, purchaseId: Long?, startOver: Boolean = false) =
            TvPlaybackFragment().apply { arguments = bundleOf("videoId" to videoId, "collectionId" to collectionId, "purchaseId" to purchaseId, "startOver" to startOver) }
    }
}
