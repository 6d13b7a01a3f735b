package tv.vhx.video

internal class VideoDetailFragmentVhxVideoPlayerListenerOnDecryptionErrorInlinedLetLambda1x1(private val listener: VideoDetailFragmentVhxVideoPlayerListenerClosure, private val exception: Exception): () -> Unit  {

    // region Function
    override fun invoke() {
        listener.fragment.showErrorMessage(exception)
    }
    // endregion

}
