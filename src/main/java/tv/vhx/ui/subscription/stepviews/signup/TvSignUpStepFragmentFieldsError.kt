package tv.vhx.ui.subscription.stepviews.signup

/**
 * The fields' text changes end in an error: the continue button stays as it is.
 */
internal object TvSignUpStepFragmentFieldsError : (Throwable) -> Unit {
    /**
     * The error is swallowed, and the text stream ends with it.
     */
    override fun invoke(error: Throwable) = Unit
}
