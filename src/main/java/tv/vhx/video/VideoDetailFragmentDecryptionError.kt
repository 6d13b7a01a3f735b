/*
 * Shows the decryption error on the listener's fragment; the player listener runs it on the UI
 * thread.
 */
package tv.vhx.video

internal class VideoDetailFragmentDecryptionError(private val listener: VideoDetailFragmentPlayerListener, private val exception: Exception): () -> Unit  {

    // region Function
    override fun invoke() {
        listener.fragment.showErrorMessage(exception)
    }
    // endregion

}
