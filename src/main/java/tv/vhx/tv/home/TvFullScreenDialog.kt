/*
 * A full-screen dialog fragment for TV that is set up with chained setters before it is shown and
 * keeps every text, button label and callback in plain fields. onCreate applies the dialog style
 * and sends an analytics screen event, and onStart stretches the window to fill the screen.
 * onViewCreated then copies the fields into the layout, hiding any part that was not set. Each
 * button runs its action and then dismisses the dialog, and the dismiss and cancel callbacks are
 * forwarded to the stored listeners.
 */
package tv.vhx.tv.home

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.util.ui.theme.ThemeManager

class TvFullScreenDialog : DialogFragment() {

    private var headerString: String? = null
    private var titleString: String? = null
    private var footerString: CharSequence? = null
    private var screen: Screen? = null
    private var errorCodeString: String? = null
    /**
     * Zero means no button is wanted. Android resource ids are never zero, so 0 safely works as
     * the unset value that onViewCreated hides. The same rule applies to positiveButtonTextRes.
     */
    private var negativeButtonTextRes: Int = 0
    private var negativeButtonAction: (() -> Unit)? = null
    private var positiveButtonTextRes: Int = 0
    private var positiveButtonAction: (() -> Unit)? = null
    private var onDismissListener: ((dialog: DialogInterface) -> Unit)? = null
    private var onCancelListener: ((dialog: DialogInterface) -> Unit)? = null

    /**
     * Set only by show(fragmentManager, Boolean) and read in onViewCreated, so calling the base
     * show leaves it false.
     */
    private var showAppVersion = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.TvFullScreenDialog)
        // its texts and actions do not outlive a recreation: close rather than show an empty dialog
        if (savedInstanceState != null) dismissAllowingStateLoss()
        // A recreated instance starts with screen still null, so after a recreation no event is
        // sent from here.
        this.screen?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    override fun onStart() {
        super.onStart()
        // The window layout is set here because the dialog's window exists by onStart. Both
        // dimensions are MATCH_PARENT, so the dialog covers the whole screen.
        dialog?.let {
            it.window?.apply {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setWindowAnimations(R.style.TvDialogFadeAnimation)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_tv_fullscreen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing header uses GONE and collapses its space. The footer and error code below use
        // INVISIBLE, so they keep their space.
        if (headerString != null) {
            requireView().findViewById<TextView>(R.id.header).setText(headerString)
            requireView().findViewById<TextView>(R.id.header).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.header).visibility = View.GONE
        }
        // The title is set even when it was never given. setText(null) shows empty text, and
        // newInstance passes "" when no title is supplied.
        requireView().findViewById<TextView>(R.id.title).setText(titleString)
        if (footerString != null) {
            requireView().findViewById<TextView>(R.id.footerText).setText(footerString)
            requireView().findViewById<TextView>(R.id.footerText).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.footerText).visibility = View.INVISIBLE
        }
        if (errorCodeString != null) {
            requireView().findViewById<TextView>(R.id.errorCodeText).setText(errorCodeString)
            requireView().findViewById<TextView>(R.id.errorCodeText).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.errorCodeText).visibility = View.INVISIBLE
        }

        // Resolved once and reused by both focus listeners. ThemeManager.getTextColor picks the
        // text color for a focused button, and unfocused buttons fall back to white_40.
        val selectedBtnColor = ContextCompat.getColor(view.context, R.color.focusColor)

        if (negativeButtonTextRes != 0) {
            requireView().findViewById<Button>(R.id.negativeButton).setText(negativeButtonTextRes)
            requireView().findViewById<Button>(R.id.negativeButton).visibility = View.VISIBLE
            // The action runs before dismiss(), so any onDismissListener is called after the
            // caller's action has finished.
            requireView().findViewById<Button>(R.id.negativeButton).setOnClickListener {
                negativeButtonAction?.invoke()
                dismiss()
            }
            requireView().findViewById<Button>(R.id.negativeButton).setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    requireView().findViewById<Button>(R.id.negativeButton).setTextColor(ThemeManager.getTextColor(selectedBtnColor))
                } else {
                    requireView().findViewById<Button>(R.id.negativeButton)
                        .setTextColor(ContextCompat.getColor(view.context, R.color.white_40))
                }
            }
        } else {
            requireView().findViewById<Button>(R.id.negativeButton).visibility = View.GONE
        }
        // Same pattern as the negative button: a nonzero label shows the button, and a click runs
        // the optional action and then dismisses.
        if (positiveButtonTextRes != 0) {
            requireView().findViewById<Button>(R.id.positiveButton).setText(positiveButtonTextRes)
            requireView().findViewById<Button>(R.id.positiveButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.positiveButton).setOnClickListener {
                positiveButtonAction?.invoke()
                dismiss()
            }
            requireView().findViewById<Button>(R.id.positiveButton).setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    requireView().findViewById<Button>(R.id.positiveButton).setTextColor(ThemeManager.getTextColor(selectedBtnColor))
                } else {
                    requireView().findViewById<Button>(R.id.positiveButton)
                        .setTextColor(ContextCompat.getColor(view.context, R.color.white_40))
                }
            }
        } else {
            requireView().findViewById<Button>(R.id.positiveButton).visibility = View.GONE
        }

        // findViewById returns null when the layout has no app_version view, and the safe calls
        // skip it in that case.
        val appVersion = view.findViewById<TextView>(R.id.app_version)
        appVersion?.visibility = if (showAppVersion) View.VISIBLE else View.GONE
        appVersion?.text = VHXApplication.getDisplayVersion()
    }

    /**
     * Reached after a button dismissal, after a cancel, and after the dismissAllowingStateLoss in
     * onCreate. In that last case the listener field of the recreated instance is still null.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke(dialog)
    }

    /**
     * A cancel, such as the back key, is also followed by a dismiss, so both listeners can fire
     * for one close.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancelListener?.invoke(dialog)
    }

    fun setHeader(header: String) : TvFullScreenDialog {
        this.headerString = header
        return this
    }
    fun setHeader(@StringRes stringRes: Int) : TvFullScreenDialog {
        this.headerString = VHXApplication.getString(stringRes)
        return this
    }
    fun setTitle(title: String) : TvFullScreenDialog{
        this.titleString = title
        return this
    }
    fun setTitle(@StringRes stringRes: Int) : TvFullScreenDialog {
        this.titleString = VHXApplication.getString(stringRes)
        return this
    }
    fun setFooterText(text: CharSequence) : TvFullScreenDialog {
        this.footerString = text
        return this
    }
    fun setFooterText(@StringRes stringRes: Int) : TvFullScreenDialog {
        this.footerString = VHXApplication.getString(stringRes)
        return this
    }
    fun setErrorCodeText(text: String) : TvFullScreenDialog {
        this.errorCodeString = text
        return this
    }
    fun setErrorCodeText(@StringRes stringRes: Int) : TvFullScreenDialog {
        this.errorCodeString = VHXApplication.getString(stringRes)
        return this
    }
    fun setScreen(screen: Screen) : TvFullScreenDialog {
        this.screen = screen
        return this
    }
    /**
     * The action may be null, and the button still dismisses the dialog. A stringRes of 0 keeps
     * the button hidden.
     */
    fun setNegativeButton(@StringRes stringRes: Int, action: (() -> Unit)? = null) : TvFullScreenDialog {
        this.negativeButtonTextRes = stringRes
        this.negativeButtonAction = action
        return this
    }
    fun setPositiveButton(@StringRes stringRes: Int, action: (() -> Unit)? = null) : TvFullScreenDialog {
        this.positiveButtonTextRes = stringRes
        this.positiveButtonAction = action
        return this
    }
    /**
     * Passing null or nothing removes a previously set listener.
     */
    fun setOnDismissListener(onDismissListener: ((dialog: DialogInterface) -> Unit)? = null) : TvFullScreenDialog {
        this.onDismissListener = onDismissListener
        return this
    }
    fun setOnCancelListener(onCancelListener: ((dialog: DialogInterface) -> Unit)? = null) : TvFullScreenDialog {
        this.onCancelListener = onCancelListener
        return this
    }

    /**
     * The flag is stored before the base show so that onViewCreated sees it. The class name is
     * used as the fragment tag.
     */
    fun show(fragmentManager: FragmentManager, showAppVersion: Boolean = false) {
        this.showAppVersion = showAppVersion
        show(fragmentManager, TvFullScreenDialog::class.java.name)
    }

    companion object {
        /**
         * screen is optional, and with null no analytics event is sent in onCreate.
         */
        fun newInstance(header: String, title: String, screen: Screen? = null) = TvFullScreenDialog().apply {
            setHeader(header)
            setTitle(title)
            screen?.let {
                setScreen(it)
            }
        }

        /**
         * A null id becomes "", not null, so the header view still shows. For example,
         * newInstance(title = someRes) leaves headerString as "" and the header TextView VISIBLE
         * but empty. A call with no arguments resolves to this overload, because the String
         * version requires header and title.
         */
        fun newInstance(@StringRes header: Int? = null, @StringRes title: Int? = null, screen: Screen? = null) =
                newInstance(
                        header?.let { VHXApplication.getString(it) } ?: "",
                        title?.let { VHXApplication.getString(it) } ?: "",
                        screen
                )
    }
}
