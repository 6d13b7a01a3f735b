package tv.vhx.tv.details

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

// SCRATCH: compile-only stand-in; the owner (tv-details) writes the real one.
class TvMessageDialog : DialogFragment() {

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, null)

    companion object {
        fun newInstance(text: CharSequence): TvMessageDialog = TvMessageDialog()
    }
}
