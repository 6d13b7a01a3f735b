/*
 * Chooses what the gate shows from the step that newInstance stores in its arguments; a missing
 * argument means sign-in. Sign-in shows the base class's e-mail and password form and, on TV, puts
 * the sign-in options step over it. Resume association shows a message and a button that resends
 * the pending receipt through the base associate, which closes the gate once it succeeds.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.signin.TvSignInOptionsStepFragment
import tv.vhx.util.Device

/**
 * The sign-in gate: e-mail and password ([FirstStep.SIGN_IN]), or, for a signed-in customer whose
 * store purchase the VHX API does not have yet, sending its receipt again ([FirstStep.RESUME_ASSOCIATION]).
 */
class AuthGateFragment : GateFragment() {

    enum class FirstStep {
        SIGN_IN, RESUME_ASSOCIATION
    }

    /**
     * valueOf throws on an unknown name; only newInstance writes this argument.
     */
    private val firstStep: FirstStep
        get() = FirstStep.valueOf(arguments?.getString(FIRST_STEP_ARG) ?: FirstStep.SIGN_IN.name)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (firstStep) {
            FirstStep.SIGN_IN -> {
                showSignIn()
                // The options step covers the form until a step event removes it.
                if (Device.isTv()) showStep(TvSignInOptionsStepFragment.newInstance())
            }
            FirstStep.RESUME_ASSOCIATION -> {
                titleView?.setText(R.string.subscription_resume_registration_button)
                showMessage(R.string.gate_resume_association_message_text)
                primaryButton?.show(getString(R.string.subscription_resume_registration_button)) { associate() }
            }
        }
    }

    companion object {
        private const val FIRST_STEP_ARG = "AuthGateFragment.firstStep"

        fun newInstance(firstStep: FirstStep) = AuthGateFragment().apply {
            arguments = bundleOf(FIRST_STEP_ARG to firstStep.name)
        }
    }
}
