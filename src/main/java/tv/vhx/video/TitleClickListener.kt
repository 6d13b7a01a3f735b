/*
 * Click listener for the parent title: builds a CollectionDetailsFragment from the stored
 * collection id and the canonical collection's id, then asks the home activity to navigate to it.
 */
package tv.vhx.video

import android.view.View

import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.collection.CollectionDetailsFragment

internal class TitleClickListener(
    private val collectionId: Long,
    private val canonicalCollection: Metadata.CanonicalCollection,
    private val owner: VideoDetailFragmentTitleSetup,
    private val video: Video
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val fragment = CollectionDetailsFragment.newInstance(
            collectionId,
            canonicalCollectionId = canonicalCollection.id
        )
        // Navigation is skipped when getHomeActivity returns null.
        owner.fragment.getHomeActivity()?.navigateToFragment(fragment, collectionId.toString())
    }
}
