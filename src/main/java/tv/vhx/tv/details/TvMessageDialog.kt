/*
 * Shows a dialog whose message comes from its fragment arguments, set through newInstance, so the
 * message survives re-creation. Its OK button just closes it.
 */
package tv.vhx.tv.details

import android.app.Dialog
import android.os.Bundle
import android.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/**
 * A message for the customer with an OK button.
 */
class TvMessageDialog : DialogFragment() {

    /**
     * requireArguments throws when the fragment was made without newInstance.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(requireArguments().getCharSequence(ARG_MESSAGE))
            .setPositiveButton(R.string.general_ok_button, null)
            .create()

    /**
     * Every instance is shown under the same tag.
     */
    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TAG)

    companion object {
        private const val TAG = "TvMessageDialog"
        private const val ARG_MESSAGE = "TvMessageDialog.Message"

        fun newInstance(message: CharSequence) = TvMessageDialog().apply { arguments = bundleOf(ARG_MESSAGE to message) }
    }
}
