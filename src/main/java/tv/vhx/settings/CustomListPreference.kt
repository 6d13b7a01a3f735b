/*
 * A list preference whose dialog is a DialogFragment that finds the preference again by key.
 * newInstance stores only the key, and the dialog reaches the preference through its target
 * fragment, which must be the PreferenceFragmentCompat that shows it. The checked row comes from
 * getSelectedValue when that gives a value, otherwise from the stored value. A choice that passes
 * callChangeListener is stored and sent to itemSelectedListener.
 */
package tv.vhx.settings

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

/**
 * A choice among [getEntries] whose current value comes from [getSelectedValue] (the app's own preferences rather than
 * the preference's storage); a choice goes to [itemSelectedListener].
 */
class CustomListPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ListPreference(context, attrs) {

    fun interface ItemSelectedListener {
        fun onItemSelected(value: String)
    }

    var itemSelectedListener: ItemSelectedListener? = null

    /**
     * When this is null, or returns null, the dialog falls back to the preference's stored value.
     */
    var getSelectedValue: (() -> String?)? = null

    /**
     * The single-choice dialog of a [CustomListPreference], found again by its key in the settings fragment that shows it.
     */
    class Dialog : DialogFragment() {

        companion object {
            private const val KEY = "CustomListPreference.key"
            private const val TAG = "CustomListPreference.Dialog"

            /**
             * Only the key goes into the arguments, so the dialog can be recreated without holding
             * a reference to the preference.
             */
            fun newInstance(preference: CustomListPreference): Dialog = Dialog().apply {
                arguments = Bundle().apply { putString(KEY, preference.key) }
            }
        }

        private val preference: CustomListPreference?
            get() = (targetFragment as? PreferenceFragmentCompat)?.findPreference(requireArguments().getString(KEY, ""))

        fun show(manager: FragmentManager) = show(manager, TAG)

        override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
            val preference = preference
            val values = preference?.entryValues?.map { it.toString() } ?: emptyList()
            // For example, values [low, high] with a selected value of high check row 1. A value
            // that is not among them gives -1, so no row is checked.
            val selected = values.indexOf(preference?.getSelectedValue?.invoke() ?: preference?.value)

            return AlertDialog.Builder(requireContext())
                .setTitle(preference?.dialogTitle ?: preference?.title)
                .setSingleChoiceItems(preference?.entries, selected) { dialog, which ->
                    val value = values[which]
                    // A change listener that returns false keeps the old value and skips
                    // itemSelectedListener, but the dialog still closes.
                    if (preference?.callChangeListener(value) == true) {
                        preference.value = value
                        preference.itemSelectedListener?.onItemSelected(value)
                    }
                    dialog.dismiss()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        }
    }
}
