package tv.vhx.ui.access

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.extension.hideKeyboard

/**
 * The sign-in gate: e-mail and password ([FirstStep.SIGN_IN]), or, for a signed-in customer whose
 * store purchase the VHX API does not have yet, sending its receipt again ([FirstStep.RESUME_ASSOCIATION]).
 */
class AuthGateFragment : GateFragment() {

    enum class FirstStep {
        SIGN_IN, RESUME_ASSOCIATION
    }

    private val authViewModel by viewModels<AuthViewModel>()

    private val firstStep: FirstStep
        get() = FirstStep.valueOf(arguments?.getString(FIRST_STEP_ARG) ?: FirstStep.SIGN_IN.name)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when (firstStep) {
            FirstStep.SIGN_IN -> {
                titleView?.setText(R.string.gate_sign_in_title_text)
                findViewById<View>(R.id.gate_email_field)?.isVisible = true
                findViewById<View>(R.id.gate_password_field)?.isVisible = true
                primaryButton?.show(getString(R.string.gate_sign_in_button)) { signIn() }
            }
            FirstStep.RESUME_ASSOCIATION -> {
                titleView?.setText(R.string.subscription_resume_registration_button)
                showMessage(R.string.gate_resume_association_message_text)
                primaryButton?.show(getString(R.string.subscription_resume_registration_button)) { associate() }
            }
        }
    }

    private fun signIn() {
        val email = findViewById<EditText>(R.id.gate_email_field)?.text?.toString()?.trim().orEmpty()
        val password = findViewById<EditText>(R.id.gate_password_field)?.text?.toString().orEmpty()
        if (email.isEmpty() || password.isEmpty()) {
            showMessage(R.string.gate_sign_in_missing_fields_error)
            return
        }
        view?.hideKeyboard()
        showProgress(true)
        authViewModel.setCredentials(email, password)
        accessViewModel.fetchUserInfo(authViewModel)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    showProgress(false)
                    showMessage(R.string.gate_sign_in_failed_error)
                },
                onSuccess = {
                    val homeActivity = homeActivity
                    close()
                    homeActivity?.onSignInCompleted()
                }
            )
            .addTo(compositeDisposable)
    }

    companion object {
        private const val FIRST_STEP_ARG = "AuthGateFragment.firstStep"

        fun newInstance(firstStep: FirstStep) = AuthGateFragment().apply {
            arguments = bundleOf(FIRST_STEP_ARG to firstStep.name)
        }
    }
}
