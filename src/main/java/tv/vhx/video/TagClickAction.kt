/*
 * Click callback for a tag span: passes its tag to the owner fragment's showMetadataSearch.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Metadata

internal class TagClickAction(
    private val tag: Metadata.Tag,
    private val owner: VideoDetailFragmentTagsSetup
) : () -> Unit {
    override fun invoke() {
        owner.fragment.showMetadataSearch(tag)
    }
}
