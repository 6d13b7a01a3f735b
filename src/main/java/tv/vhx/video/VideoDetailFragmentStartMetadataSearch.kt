/*
 * Wraps a metadata search fragment as a no-argument function that starts its observing when
 * invoked.
 */
package tv.vhx.video

import tv.vhx.video.metadata.MetadataSearchFragment

internal class VideoDetailFragmentStartMetadataSearch(private val fragment: MetadataSearchFragment): () -> Unit {

    // region Function
    override fun invoke() {
        fragment.startObserving()
    }
    // endregion

}
