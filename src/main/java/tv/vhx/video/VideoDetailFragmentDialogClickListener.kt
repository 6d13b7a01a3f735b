/*
 * Adapts a Kotlin lambda to DialogInterface.OnClickListener, passing the dialog and the clicked
 * button or item index straight through.
 */
package tv.vhx.video

import android.content.DialogInterface

class VideoDetailFragmentDialogClickListener(
		private val function: (DialogInterface, Int) -> Unit
) : DialogInterface.OnClickListener {
	override fun onClick(dialog: DialogInterface, which: Int) {
		function(dialog, which)
	}
}
