/*
 * Builds the TV sign-up step: it inflates the form, fills and wires the email, password and
 * marketing opt-in fields, and builds the terms notice. The continue button is enabled and made
 * focusable only by a combined stream of both fields' text changes, re-checked on every edit. The
 * mode field records which screen state the step is in, and onBackPressed uses it to decide
 * whether back is consumed. createContentView must run before the view getters return anything,
 * and onDestroyView disposes the subscription it starts.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.jakewharton.rxbinding2.InitialValueObservable
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.orZero
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.Branded
import tv.vhx.util.Device

class TvSignUpStepFragment : SignUpStepFragment() {

    companion object {
        /**
         * Default wait before moving focus, so the keyboard hidden by the same action has time to
         * close first.
         */
        const val KEYBOARD_DISMISS_DELAY = 150L
        /**
         * Every validity result is held back by this many milliseconds before it reaches the
         * continue button.
         */
        const val FIRE_TV_INITIALIZATION_DELAY = 400L

        /**
         * Screen states held in mode; onBackPressed returns false only for EMAIL_PASSWORD_FIELDS
         * or an unknown value, and consumes back for the other two.
         */
        const val EMAIL_PASSWORD_FIELDS = 0
        const val EMAIL_RECOGNIZED = 1
        const val WAITING_PURCHASE = 2
    }

    /**
     * The combineLatest subscription from createContentView, kept so onDestroyView can dispose it.
     */
    private var disposable: Disposable? = null

    private var mode: Int = EMAIL_PASSWORD_FIELDS

    init {
        // Overrides the base class loadingDelay for this step, set to 500 ms.
        loadingDelay = 500L
    }

    // region Life cycle

    override fun createContentView(container: ViewGroup) {
        // Inflates straight into container; every findViewById and getter below depends on this
        // running first.
        View.inflate(
            context,
            R.layout.subscription_new_account_layout,
            container
        )

        continueButton = findViewById(R.id.new_account_continue_button)

        // The GDPR notice string is a format string that takes the app name.
        marketOptInActionView?.title = String.format(
            VHXApplication.context.getString(R.string.subscription_sign_up_gdpr_notice_text),
            Branded.appName
        )
        marketOptInActionView?.setChecked(VHXApplication.preferences.marketingOptInDefault)

        // Prefills the email with the last saved subscription email, if any.
        emailActionView?.findViewById<AppCompatEditText>(R.id.input)?.let { emailEditText: AppCompatEditText ->
            emailEditText.setText(VHXApplication.preferences.subscriptionEmail)

            // On the keyboard action the email is saved, focus moves to the password field (or to
            // continue when passwords are disabled) after the delay, and returning true consumes
            // the event.
            emailEditText.setOnEditorActionListener { _, _, _ ->
                VHXApplication.preferences.subscriptionEmail = emailEditText.text.toString()

                if (!Branded.disablePassword) {
                    passwordActionView?.let { passwordActionView: TvIasActionView ->
                        passwordActionView.requestFocusWithDelay()
                    }
                } else {
                    continueButton?.let { continueButton: View ->
                        continueButton.requestFocusWithDelay()
                    }
                }

                emailEditText.hideKeyboard()

                true
            }

            emailEditText.addOnTextChangedListener(
                onTextChanged = TvSignUpStepFragmentEmailWatcher(emailEditText)
            )
        }

        if (!Branded.disablePassword) {
            passwordActionView?.findViewById<AppCompatEditText>(R.id.input)?.let { passwordEditText: AppCompatEditText ->
                passwordEditText.setOnEditorActionListener(
                    TvSignUpStepFragmentPasswordDone(
                        passwordEditText,
                        this
                    )
                )
            }
        } else {
            // With passwords disabled the password field is only invisible, so focus links are
            // rewired to skip it: down from email lands on continue, up from the opt-in lands on
            // email.
            emailActionView?.nextFocusDownId = continueButton?.id.orZero()
            marketOptInActionView?.nextFocusUpId = emailActionView?.id.orZero()
        }

        // Starts disabled and unfocusable; only the validity stream below turns it on.
        continueButton?.isEnabled = false
        continueButton?.isFocusable = false

        // textChangeEvents is an InitialValueObservable, so it emits the current text as soon as
        // it is subscribed; a prefilled email is checked without any typing.
        val emailEditTextTextChangeEvents: InitialValueObservable<TextViewTextChangeEvent>? = emailActionView
            ?.findViewById<AppCompatEditText>(R.id.input)
            ?.let { RxTextView.textChangeEvents(it) }

        val passwordEditTextTextChangeEvents: InitialValueObservable<TextViewTextChangeEvent>? = passwordActionView
            ?.findViewById<AppCompatEditText>(R.id.input)
            ?.let { RxTextView.textChangeEvents(it) }

        disposable = Observable.combineLatest(
            emailEditTextTextChangeEvents,
            passwordEditTextTextChangeEvents,
            BiFunction<TextViewTextChangeEvent, TextViewTextChangeEvent, Boolean> { _, _ ->
                isValidEmail() && (Branded.disablePassword || isValidPassword())
            }
        )
            .delay(FIRE_TV_INITIALIZATION_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = TvSignUpStepFragmentFieldsError,
                onNext = { canContinue: Boolean ->
                    continueButton?.isEnabled = canContinue
                    continueButton?.isFocusable = canContinue
                }
            )

        // getDimension returns the size in pixels as a Float, handed to the focus listener.
        val tvContinueButtonMargin: Float = resources.getDimension(R.dimen.margin_16dp)

        continueButton?.onFocusChangeListener = TvSignUpStepFragmentContinueFocus(
            this,
            tvContinueButtonMargin
        )

        continueButton?.setOnClickListener(
            TvSignUpStepFragmentClickListener(::onButtonPressed)
        )

        // Sets the initial mode, title, description and field state; it also runs again when back
        // is pressed in EMAIL_RECOGNIZED.
        setupEmailPasswordFieldsView()

        textViewTermsAndPrivacy?.text = getSpannableTermsAndPrivacyString()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing stops delayed validity results from reaching the button after the view is
        // gone.
        disposable?.dispose()
    }

    // endregion

    // region Helpers

    private fun View.requestFocusWithDelay(
        delay: Long = KEYBOARD_DISMISS_DELAY
    ) {
        // Posts the focus request on this view's handler, so it runs after the delay on the UI
        // thread.
        postDelayed(TvSignUpStepFragmentRequestFocus(this), delay)
    }

    /**
     * Returns the step to plain email and password entry and resets mode so back is no longer
     * consumed.
     */
    private fun setupEmailPasswordFieldsView() {
        mode = EMAIL_PASSWORD_FIELDS

        setTitle(R.string.subscription_create_account_title_text)

        // Checked in order: TV and paid, then any paid, then TV and free, else the generic free
        // text, which also covers a build that is neither paid nor free.
        setDescription(
            when {
                (Device.isTv() && Branded.isPaid()) -> {
                    VHXApplication.context.getString(R.string.subscription_create_account_svod_tv_text)
                }

                Branded.isPaid() -> {
                    VHXApplication.context.getString(R.string.subscription_create_account_svod_text)
                }

                (Device.isTv() && Branded.isFree()) -> {
                    VHXApplication.context.getString(R.string.subscription_create_account_fvod_tv_text)
                }

                else -> {
                    VHXApplication.context.getString(R.string.subscription_create_account_fvod_text)
                }
            }
        )

        continueButton?.visibility = View.VISIBLE
        textViewTermsAndPrivacy?.visibility = View.VISIBLE

        continueButton?.requestFocus()

        emailActionView?.isEditable = true
        passwordActionView?.isEditable = true
        // INVISIBLE rather than GONE keeps the field's space in the layout.
        passwordActionView?.visibility = if (Branded.disablePassword) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Puts the three link labels into the terms sentence, that sentence into the notice, then
     * makes each label white and bold.
     */
    private fun getSpannableTermsAndPrivacyString(): SpannableString {
        val termsAndPrivacyNoticeText: String = VHXApplication.context.getString(
            R.string.subscription_terms_and_privacy_notice_text
        )

        val cookiePolicyText: String = VHXApplication.context.getString(
            R.string.general_cookie_policy_text
        )

        val termsOfServiceText: String = VHXApplication.context.getString(
            R.string.general_terms_of_service_text
        )

        val privacyPolicyText: String = VHXApplication.context.getString(
            R.string.general_privacy_policy_text
        )

        val termsText: String = String.format(
            VHXApplication.context.getString(R.string.subscription_all_terms_text),
            termsOfServiceText,
            cookiePolicyText,
            privacyPolicyText
        )

        val formatted: String = String.format(
            termsAndPrivacyNoticeText,
            termsText
        )

        val termsAndPrivacySpannableString = SpannableString(formatted)

        val whiteColor = VHXApplication.getColor(R.color.white)

        // indexOf finds the first match only, and setSpan rejects a negative start, so each label
        // must appear in the formatted notice. Example: a label of length 5 found at 20 is styled
        // over 20 to 25, end exclusive.
        formatted.indexOf(termsOfServiceText).also { indexOfTerms: Int ->
            indexOfTerms.plus(termsOfServiceText.length).also { indexOfTermsPlusLength: Int ->
                termsAndPrivacySpannableString.setSpan(
                    ForegroundColorSpan(whiteColor),
                    indexOfTerms,
                    indexOfTermsPlusLength,
                    0
                )

                termsAndPrivacySpannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    indexOfTerms,
                    indexOfTermsPlusLength,
                    0
                )
            }
        }

        formatted.indexOf(cookiePolicyText).also { indexOfCookie: Int ->
            indexOfCookie.plus(cookiePolicyText.length).also { indexOfCookiePlusLength: Int ->
                termsAndPrivacySpannableString.setSpan(
                    ForegroundColorSpan(whiteColor),
                    indexOfCookie,
                    indexOfCookiePlusLength,
                    0
                )

                termsAndPrivacySpannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    indexOfCookie,
                    indexOfCookiePlusLength,
                    0
                )
            }
        }

        formatted.indexOf(privacyPolicyText).also { indexOfPrivacy: Int ->
            indexOfPrivacy.plus(privacyPolicyText.length).also { indexOfPrivacyPlusLength: Int ->
                termsAndPrivacySpannableString.setSpan(
                    ForegroundColorSpan(whiteColor),
                    indexOfPrivacy,
                    indexOfPrivacyPlusLength,
                    0
                )

                termsAndPrivacySpannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    indexOfPrivacy,
                    indexOfPrivacyPlusLength,
                    0
                )
            }
        }

        return termsAndPrivacySpannableString
    }

    override fun showEmailAlreadyRegisteredMessage() {
        // Offers two ways out: log in instead, or clear the form and try another email.
        val dialog: TvFullScreenDialog = TvFullScreenDialog()
            .setTitle(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text)
            .setPositiveButton(R.string.subscription_sign_up_dialog_email_already_subscribed_log_in_tv_button) {
                // Hands control to the sign-in flow through a step event; the fields are left as
                // they are.
                sendStepEvent("GateFragment.signInEmailPasswordRequested")
            }
            .setNegativeButton(R.string.subscription_sign_up_dialog_email_already_subscribed_try_again_tv_button) {
                // Clearing the saved email keeps createContentView from prefilling it again.
                VHXApplication.preferences.subscriptionEmail = null

                emailActionView?.findViewById<AppCompatEditText>(R.id.input)?.text?.clear()
                passwordActionView?.findViewById<AppCompatEditText>(R.id.input)?.text?.clear()
            }

        dialog.show(parentFragmentManager)
    }

    // endregion

    // region Abstracts

    override val screen: Screen
        get() = Screen.ACCOUNT_CREATION

    /**
     * Read live from the field each time; empty when the view is missing or not yet inflated.
     */
    override val email: String
        get() = emailActionView
            ?.findViewById<AppCompatEditText>(R.id.input)
            ?.text
            ?.toString()
            .orEmpty()

    override val password: String
        get() = passwordActionView
            ?.findViewById<AppCompatEditText>(R.id.input)
            ?.text
            ?.toString()
            .orEmpty()

    override var continueButton: View? = null

    /**
     * These getters search the view tree on every access and return null before inflation.
     */
    private val emailActionView: TvIasActionView?
        get() = findViewById(R.id.new_account_email_field)

    internal val passwordActionView: TvIasActionView?
        get() = findViewById(R.id.new_account_password_field)

    private val marketOptInActionView: TvIasActionView?
        get() = findViewById(R.id.new_account_marketing_opt_in)

    internal val textViewTermsAndPrivacy: TextView?
        get() = findViewById(R.id.new_account_tos_text)

    /**
     * Returns true when back was handled here, false to let the caller handle it.
     */
    override fun onBackPressed(): Boolean {
        when (mode) {
            EMAIL_PASSWORD_FIELDS -> return false
            EMAIL_RECOGNIZED -> {
                // Rebuilds the email and password screen inside the base class's button update,
                // then puts focus on continue.
                updateActionButtons {
                    setupEmailPasswordFieldsView()
                    continueButton?.requestFocus()
                }
            }

            WAITING_PURCHASE -> {
                // Mode is reset at once, but hiding the loading state is posted to the UI handler,
                // so it runs after this call returns.
                mode = EMAIL_PASSWORD_FIELDS

                VHXApplication.uiHandler.post {
                    hideLoading()
                }
            }

            else -> return false
        }
        return true
    }

    override fun showNetworkError() {
        // The retry button is given no action, so pressing it only closes the dialog.
        val dialog: TvFullScreenDialog = TvFullScreenDialog()
            .setTitle(R.string.general_no_connection_error)
            .setPositiveButton(R.string.general_try_again_button)

        dialog.show(parentFragmentManager)
    }

    override fun isValidEmail(): Boolean = email.isEmail()

    override fun isValidPassword(): Boolean = Password.isValidPassword(password)

    /**
     * This step has no name field, so the name check always passes.
     */
    override fun isValidName(): Boolean = true

    // endregion
}
