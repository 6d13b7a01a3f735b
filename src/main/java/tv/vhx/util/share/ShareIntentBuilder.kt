/*
 * Each buildFor call stores the activity and a plain-text send intent carrying a title and a page
 * URL. show then opens the system chooser from that activity, so a build must come first.
 */
package tv.vhx.util.share

import android.app.Activity
import android.content.Intent
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video

/**
 * Builds the sharing of an item: its title and the address of its page, offered to the apps that
 * share text when [show]n.
 */
class ShareIntentBuilder {

    private var activity: Activity? = null

    private var intent: Intent? = null

    fun buildForVideo(activity: Activity, video: Video) = build(activity, video.name, video.links.videoPage?.href)

    fun buildForCollection(activity: Activity, collection: Collection) =
        build(activity, collection.name, collection.links.collectionPage?.href)

    fun buildForPurchase(activity: Activity, purchase: Purchase) = build(activity, purchase.name, purchase.shareUrlWithFallback)

    /**
     * Does nothing when no build has set the activity.
     */
    fun show() {
        activity?.startActivity(Intent.createChooser(intent, null))
    }

    private fun build(activity: Activity, title: String?, url: String?): ShareIntentBuilder {
        this.activity = activity
        intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, url)
        // Returns itself so that show can be chained straight after a build.
        return this
    }
}
