package tv.vhx.ui.subscription.stepviews.signup

import android.view.View
import androidx.fragment.app.viewModels
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * The sign-up step: the customer's e-mail and password create the account through the VHX API,
 * whose token signs the customer in; the gate is then told the token is there.
 */
abstract class SignUpStepFragment : StepFragment() {

    /** How long the account creation runs before the loading indicator shows. */
    var loadingDelay: Long = 0L

    abstract val email: String
    abstract val password: String

    open var continueButton: View? = null

    private val authViewModel by viewModels<AuthViewModel>({ requireParentFragment() })
    private var signUpDisposable: Disposable? = null
    private val showLoadingAction = Runnable { showLoading() }

    abstract fun showEmailAlreadyRegisteredMessage()
    abstract fun showNetworkError()
    abstract fun isValidEmail(): Boolean
    abstract fun isValidPassword(): Boolean
    abstract fun isValidName(): Boolean

    /** @return true when the step handled the back key itself. */
    open fun onBackPressed(): Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
        signUpDisposable?.dispose()
        VHXApplication.uiHandler.removeCallbacks(showLoadingAction)
    }

    /** The continue button: creates the account. */
    fun onButtonPressed(view: View) {
        view.isEnabled = false
        VHXApplication.uiHandler.postDelayed(showLoadingAction, loadingDelay)
        signUpDisposable = authViewModel.createCustomer(email, password)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                VHXApplication.uiHandler.removeCallbacks(showLoadingAction)
                hideLoading()
                view.isEnabled = true
            }
            .subscribeBy(
                onError = { if ((it as? HttpException)?.code() == 422) showEmailAlreadyRegisteredMessage() else showNetworkError() },
                onSuccess = { sendStepEvent("AuthGateFragment.oauthTokenReceived") }
            )
    }

    /** Hides the step's actions, runs [update], then shows them again. */
    fun updateActionButtons(update: () -> Unit) {
        hideActionButtons {
            update()
            showActionButtons()
        }
    }
}
