/*
 * Binds one extra file to a list cell: it sizes the cell from a width and thumbnail type, shows
 * either a thumbnail or the file's extension, and shows a lock when the user lacks access. The
 * same access rule runs at bind time for the lock and again at click time, so a click reflects
 * access at that moment. An allowed click logs an analytics event and then opens the file through
 * the companion's handler; a refused click goes to onForbiddenAction. clear blanks the text fields
 * and hides the thumbnail and extension.
 */
package tv.vhx.collection

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.security.InvalidParameterException

import kotlin.math.roundToInt

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.item.getSquareThumbnailOrBlank
import tv.vhx.api.models.item.getVerticalThumbnailOrBlank
import tv.vhx.permission.PermissionManager
import tv.vhx.util.imaging.GlideApp
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView

class ExtraFileViewHolder(
    view: View,
    private val screen: Screen,
    val onForbiddenAction: ((ExtraFile) -> Unit)
) : RecyclerView.ViewHolder(view) {

    /**
     * Opens an extra file's URL outside the app; it is exposed so callers outside this holder can
     * reuse it.
     */
    companion object DefaultClickHandler {

        fun handleClick(context: Context, extraFile: ExtraFile) {
            // Starting an activity needs an activity-capable context, so an Application context is
            // rejected with an exception.
            if (context is Application) {
                throw InvalidParameterException("Context can't be Application as we need to launch an Activity")
            }

            // A null urlWithFallback makes the call a silent no-op.
            extraFile.urlWithFallback?.let { urlWithFallback ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlWithFallback))
                // The new-task flag lets the intent start from any non-Application context.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // When no installed app can handle the URL, the user sees a short toast
                    // instead of a crash.
                    Toast.makeText(context, R.string.general_actions_download_not_supported_error, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun bind(
        extraFile: ExtraFile,
        itemWidth: Int? = null,
        thumbnailType: ThumbnailType? = null,
        purchaseId: Long? = null,
    ) = with(itemView) {

        // Resizing happens only when both itemWidth and thumbnailType are given, e.g. a width of
        // 300 with a cellWidthModifier of 1.5 gives a 450-pixel-wide cell.
        itemWidth?.let {
            thumbnailType?.let {
                layoutParams.width = (itemWidth * thumbnailType.cellWidthModifier).roundToInt()
                (itemView.findViewById<AppCompatImageView>(R.id.thumbnail) as? AspectRatioImageView)?.setAspectRatio(thumbnailType.aspectRatio)
                (itemView.findViewById<AppCompatImageView>(R.id.thumbnail) as? AspectRatioImageView)?.invalidate()
            }
        }

        // Square and vertical types load their own thumbnail, and any other type, including null,
        // loads the list thumbnail.
        when(thumbnailType) {
            ThumbnailType.SQUARE -> itemView.findViewById<AppCompatImageView>(R.id.thumbnail)?.loadImage(extraFile.getSquareThumbnailOrBlank())
            ThumbnailType.VERTICAL -> itemView.findViewById<AppCompatImageView>(R.id.thumbnail)?.loadImage(extraFile.getVerticalThumbnailOrBlank())
            else -> itemView.findViewById<AppCompatImageView>(R.id.thumbnail)?.loadImage(extraFile.getListThumbnailOrBlank())
        }

        // Without a thumbnail the file extension is shown instead
        if (extraFile.getListThumbnailOrBlank().isBlank()) {
            // The extension text is the format with a leading dot, so a format of pdf shows as
            // .pdf.
            val extension = ".${extraFile.format}"
            itemView.findViewById<AppCompatTextView>(R.id.extension).text = extension
            itemView.findViewById<AppCompatImageView>(R.id.thumbnail).visibility = View.INVISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.extension).visibility = View.VISIBLE
        } else {
            // square and vertical cells keep the image of their type, loaded above
            if (thumbnailType != ThumbnailType.SQUARE && thumbnailType != ThumbnailType.VERTICAL) GlideApp.with(context.applicationContext)
                .load(extraFile.getListThumbnailOrBlank())
                .into(itemView.findViewById<AppCompatImageView>(R.id.thumbnail))
            itemView.findViewById<AppCompatImageView>(R.id.thumbnail).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.extension).visibility = View.INVISIBLE
        }

        // The lock is hidden when access is granted. With a purchaseId, access comes from
        // PurchaseManager; without one, it comes from PermissionManager for the file.
        itemView.findViewById<ImageView>(R.id.lock).visibility = if ((purchaseId?.let {
                tv.vhx.tvod.PurchaseManager.hasAccess(it)
            } ?: PermissionManager.hasPermission(extraFile))
        ) {
            View.INVISIBLE
        } else {
            View.VISIBLE
        }

        itemView.findViewById<AppCompatTextView>(R.id.title).text = extraFile.name
        itemView.findViewById<AppCompatTextView>(R.id.description).text = extraFile.description

        itemView.setOnClickListener {
            // Access is checked again here rather than reusing the bind-time result.
            val canPlay = purchaseId?.let {
                tv.vhx.tvod.PurchaseManager.hasAccess(it)
            } ?: PermissionManager.hasPermission(extraFile)

            if (canPlay) {
                AnalyticsClient.sendEvent(
                    PlatformEventType.EXTRA_VIEWED,
                    screen,
                    videoId = extraFile.id
                )
                // The analytics event is sent before the file is opened, so it is logged even if
                // no app can open the URL.
                DefaultClickHandler.handleClick(context, extraFile)
            } else {
                onForbiddenAction(extraFile)
            }
        }
    }

    /**
     * Resets the text fields and hides both the thumbnail and the extension. The lock visibility
     * and the click listener keep whatever the last bind set.
     */
    fun clear() = with(itemView) {
        findViewById<AppCompatTextView>(R.id.extension).text = ""
        findViewById<AppCompatTextView>(R.id.extension).visibility = View.INVISIBLE
        findViewById<AppCompatImageView>(R.id.thumbnail).visibility = View.INVISIBLE
        findViewById<AppCompatTextView>(R.id.title).text = ""
        findViewById<AppCompatTextView>(R.id.description).text = ""
    }

}
