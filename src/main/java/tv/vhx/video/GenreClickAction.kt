/*
 * Click callback for a genre subtitle span: invoking it passes the stored genre to the owner
 * fragment's showMetadataSearch.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Metadata

internal class GenreClickAction(
    private val genre: Metadata.Genre,
    private val owner: VideoDetailFragmentSubtitleSetup,
    private val subtitleInfos: ArrayList<CharSequence>
): () -> Unit {
    override fun invoke() {
        owner.fragment.showMetadataSearch(genre)
    }
}
