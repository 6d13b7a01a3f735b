package tv.vhx.ui.access

import android.app.Activity
import android.content.Intent
import android.net.Uri
import tv.vhx.util.Branded

/**
 * Single sign-on of sites that sign their customers in on their own pages: signing out goes
 * through the site's sign-out page, and the app forgets the customer when it comes back.
 */
object SsoManager {

    const val SIGN_OUT_REQUEST_CODE = 550

    fun signOutIntent(activity: Activity): Intent? =
        Intent(Intent.ACTION_VIEW, Uri.parse("${Branded.siteDomain}/logout"))
            .takeIf { it.resolveActivity(activity.packageManager) != null }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, onSignedOut: () -> Unit) {
        if (requestCode == SIGN_OUT_REQUEST_CODE) {
            onSignedOut()
        }
    }
}
