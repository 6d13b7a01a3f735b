/*
 * Runs the TV sign-in step, where a side menu offers an activation-code path and a password path.
 * Focusing either button records the selected mode and swaps the step description. The activation
 * description is a styled text built from the view model's activation code, with the URL sized to
 * fit the description width. The menu slides in and out by changing translationX, and back presses
 * either reopen the menu or pass through. While the fragment is resumed, an activation check
 * subscription runs, and a success sends a step event.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.orZero
import tv.vhx.extension.removeHttp
import tv.vhx.ui.access.AuthViewModel
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded

class TvSignInOptionsStepFragment : StepFragment() {

    companion object {
        private const val SIGN_IN_MODE = "TvSignInOptionsStepFragment.signInMode"

        /**
         * The mode is stored by enum name, and onCreate reads it back with valueOf, so the two
         * must use the same key and names.
         */
        fun newInstance(mode: SignInMode = SignInMode.ActivationCode): TvSignInOptionsStepFragment =
            TvSignInOptionsStepFragment().apply {
                arguments = bundleOf(
                    SIGN_IN_MODE to mode.name
                )
            }
    }

    override val screen = Screen.ACTIVATION

    enum class SignInMode {
        ActivationCode, Password
    }

    private val activationModeTitleText by lazy {
        VHXApplication.getString(R.string.subscription_sign_in_activation_title_text)
    }
    /**
     * Stays null until the first description build, then caches the latest text so focusing the
     * activation button can show it again without a rebuild.
     */
    private var activationModeDescriptionText: SpannableString? = null
    private val activationUrl = Branded.activateUrl
    /**
     * Pixel size set by measureUrlTextSize and used for the URL span; it remains 0 until the first
     * global layout of the description view.
     */
    private var urlTextSize: Float = 0F

    /**
     * Scoped to the parent fragment, so this step reads the same activation code and check as its
     * parent.
     */
    private val viewModel by viewModels<AuthViewModel>({ requireParentFragment() })
    private var activationCodeCheckDisposable: Disposable? = null
    private var selectedMode = SignInMode.ActivationCode
    private var passwordButton: View? = null
    private var activationLinkButton: View? = null

    /**
     * Enabled at construction only when SSO is off. The first back press reopens the menu, and the
     * next one disables this callback and forwards the press to the activity.
     */
    private val onBackPressedCallback =
        object : OnBackPressedCallback(!VHXApplication.preferences.ssoEnabled) {
            override fun handleOnBackPressed() {
                if (sideMenuVisible) {
                    isEnabled = false
                    activity?.onBackPressed()
                } else {
                    sideMenuVisible = true
                }
            }
        }

    private val tvDescriptionTextView
        get() = findViewById<TextView>(R.id.subscription_step_description)

    /**
     * Reads visibility but writes through animations, so a value just set can read differently
     * until the hide animation's end action runs.
     */
    var sideMenuVisible: Boolean
        get() = contentView?.visibility == View.VISIBLE
        set(value) {
            if (value) {
                showActionButtons()
            } else {
                hideActionButtons()
            }
        }

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.tv_subscription_sign_in_mode, container)
        // With SSO on the menu starts hidden, and the back callback is disabled to match.
        sideMenuVisible = !VHXApplication.preferences.ssoEnabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedMode = arguments?.getString(SIGN_IN_MODE)?.let { SignInMode.valueOf(it) } ?: SignInMode.ActivationCode
        // Registered with this fragment as lifecycle owner, so the dispatcher drops it when the
        // fragment is destroyed.
        activity?.onBackPressedDispatcher?.addCallback(this, onBackPressedCallback)
    }

    override fun showActionButtons() {
        contentView?.apply {
            animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .translationX(0.0F)
                .withStartAction(TvSignInOptionsStepFragmentShowContent(this))
                .start()
        }
    }

    override fun hideActionButtons(animate: Boolean, onEndAction: () -> Unit) {
        contentView?.apply {
            // Hides only a menu that sits in place; if it is already off screen, nothing runs and
            // onEndAction is not called.
            if (translationX == 0.0F) {
                if (animate) {
                    animate()
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .translationX(width.toFloat())
                        .withEndAction {
                            visibility = View.INVISIBLE
                            onEndAction()
                        }
                        .start()
                } else {
                    super.hideActionButtons(animate, onEndAction)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTitle(R.string.subscription_sign_in_title_text)
        titleTextView?.apply {
            // Collapses the shared title to zero height so the description area holds the step
            // text.
            layoutParams = layoutParams?.apply {
                height = 0
            }
        }

        val stepTitleView: TextView? = findViewById(R.id.subscription_step_title)

        val activationCodeButton = findViewById<View>(R.id.activation_code_button)?.apply {
            setOnClickListener(::onButtonPressed)
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    // The focus change sets the mode and the description, and a later
                    // updateActivationCode call only writes the description while this mode is
                    // selected.
                    selectedMode = SignInMode.ActivationCode
                    stepTitleView?.apply {
                        layoutParams = layoutParams?.apply {
                            height = 0
                        }
                    }
                    activationModeDescriptionText?.let {
                        setDescription(it)
                    }
                }
            }
        }
        activationLinkButton = activationCodeButton

        passwordButton = findViewById<View>(R.id.password_button)?.apply {
            // INVISIBLE keeps the button's layout space when password sign-in is disabled.
            visibility = if (Branded.disablePassword) View.INVISIBLE else View.VISIBLE
            setOnClickListener(::onButtonPressed)
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    selectedMode = SignInMode.Password
                    stepTitleView?.apply {
                        layoutParams = layoutParams?.apply {
                            // Restores the step title for password mode, which the activation
                            // button collapses to zero height.
                            height = ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }
                    setDescription(R.string.subscription_sign_in_activation_password_description_text)
                }
            }
        }

        // Adds 4sp of extra line spacing, with the multiplier left at 1.
        val spacingPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 4F, resources.displayMetrics)
        tvDescriptionTextView?.setLineSpacing(spacingPixels, 1.0F)
        // URL measurement needs the laid-out width, so it waits for the first global layout,
        // builds the text with the current code (empty if none yet) and removes itself to run
        // once.
        tvDescriptionTextView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                measureUrlTextSize()
                updateActivationCode(viewModel.activationCode.value.orEmpty())
                tvDescriptionTextView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })

        viewModel.activationCode.observe(viewLifecycleOwner) { code ->
            updateActivationCode(code)
        }
    }

    override fun onResume() {
        super.onResume()
        // A new check starts on each resume and is disposed in onPause, so it runs only while the
        // fragment is resumed.
        activationCodeCheckDisposable = viewModel.startActivationCodeCheck()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = TvSignInOptionsStepFragmentActivationError(this),
                onSuccess = {
                    sendStepEvent("AuthGateFragment.oauthTokenReceived")
                }
            )
    }

    override fun onPause() {
        super.onPause()
        activationCodeCheckDisposable?.dispose()
    }

    /**
     * Given that the Activation Code and URL fields are expected to resize in order to
     * accommodate for unusually large text, we must resize the URL text exactly the same
     * way the description TextView would, we do this by gradually resizing the paint
     * object until the text fits on our canvas
     */
    private fun measureUrlTextSize() {
        val textPaint = Paint()
        textPaint.typeface = tvDescriptionTextView?.typeface
        // Starts from the rounded pixel size, while the loop below counts down from the unrounded
        // dimension in whole pixels.
        textPaint.textSize = resources.getDimensionPixelSize(R.dimen.tv_ias_step_view_activation_url_size).toFloat()

        val relativeFontSizeSP = resources.getDimension(R.dimen.tv_ias_step_view_activation_url_size)
        val deviceDensity = resources.displayMetrics

        var fontSize = relativeFontSizeSP
        // Shrinks by 1px until the URL fits the description width. For example, a URL measuring
        // 500px at 40px in a 450px view steps to 39, 38, and so on until its width is 450 or less.
        // COMPLEX_UNIT_PX returns the value unchanged.
        while (textPaint.measureText(activationUrl) > tvDescriptionTextView?.width.orZero()) {
            textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, --fontSize, deviceDensity)
        }

        urlTextSize = textPaint.textSize
    }

    private fun onButtonPressed(view: View) {
        when (view.id) {
            R.id.activation_code_button -> {
                // The activation button only hides the menu, and any other id sends the same event
                // as the password button.
                hideActionButtons()
            }
            R.id.password_button -> {
                sendStepEvent("GateFragment.signInEmailPasswordRequested")
            }
            else -> {
                sendStepEvent("GateFragment.signInEmailPasswordRequested")
            }
        }
    }

    private fun updateActivationCodeDescription(activationCode: String, resizeCodeText: Boolean) {
        context?.apply {
            val step2Text = getString(R.string.subscription_sign_in_activation_step_2_description_text)
            val helpRefreshText = getString(R.string.subscription_sign_in_activation_help_refresh_text)
            val helpOrgText = Branded.helpUrl.removeHttp()
            // Only the help host text, with removeHttp applied, is bolded later; it is found by
            // its first occurrence in the whole description.
            val helpDescription = getString(R.string.subscription_sign_in_activation_help_description_text, helpOrgText)

            // Add a space between each code character.
            val activationCodeSpaced = if (resizeCodeText) activationCode.replace(".(?!$)".toRegex(), "$0 ") else activationCode

            // The lines are title, URL, step 2 text, code, refresh help and help description. With
            // resizeCodeText, a code such as "AB12" becomes "A B 1 2" with no trailing space.
            val description = "${activationModeTitleText}\n" +
                "$activationUrl\n\n" +
                "$step2Text\n" +
                "$activationCodeSpaced\n\n" +
                "$helpRefreshText\n" +
                "$helpDescription"

            activationModeDescriptionText = SpannableString(description).apply {
                // Style specific components
                var startIndex = description.indexOf(activationUrl)
                var endIndex = startIndex + activationUrl.length
                // Takes the first occurrence of the URL, so the size and bold spans land on the
                // URL line after the title.
                setSpan(AbsoluteSizeSpan(urlTextSize.toInt()), startIndex, endIndex, 0)
                setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, 0)

                // Searches for the code only after the URL so a match inside the title or URL is
                // skipped. When resizeCodeText is false, the code gets no size or bold span.
                startIndex = description.indexOf(activationCodeSpaced, endIndex)
                endIndex = startIndex + activationCodeSpaced.length
                if (resizeCodeText) {
                    setSpan(AbsoluteSizeSpan(resources.getDimensionPixelSize(R.dimen.tv_ias_step_view_activation_code_size)), startIndex, endIndex, 0)
                    setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, 0)
                }

                // Bold only helpOrgText
                startIndex = description.indexOf(helpOrgText)
                endIndex = startIndex + helpOrgText.length
                setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, 0)
            }
        }
    }

    /**
     * Always rebuilds the cached description, but shows it only in activation mode, so codes that
     * arrive during password focus appear when the activation button is focused again.
     */
    fun updateActivationCode(activationCode: String = "", resizeCodeText: Boolean = true) {
        updateActivationCodeDescription(activationCode, resizeCodeText)
        if (selectedMode == SignInMode.ActivationCode) {
            setDescription(activationModeDescriptionText)
        }
    }
}
