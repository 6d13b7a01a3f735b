/*
 * View holder for comment rows that fills in content, author, relative time, reply summary and
 * avatar from a Comment. bind chooses by itemViewType: COMMENTS rows bind directly, while REPLY
 * rows first shrink and indent the avatar and then reuse the same binding with the reply summary
 * suppressed. Other view types are left untouched. The padding hooks inherited from BaseHolder
 * also toggle the divider.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.ui.AvatarView
import tv.vhx.util.SizeHelper
import tv.vhx.util.time.ReadableRelativeTimeSpan

class CommentHolder(itemView: View, private val isCommentDetail: Boolean) : BaseHolder(itemView) {

    /**
     * View type codes compared against itemViewType in bind; only COMMENTS and REPLY lead to any
     * binding.
     */
    companion object {
        const val COMMENTS = 14
        const val NO_COMMENTS = 15
        const val NO_CONNECTION = 16
        const val ERROR = 17
        const val REPLY = 18
    }

    /**
     * Any of these may be null when the inflated layout lacks the id, and every use checks for
     * null.
     */
    private val commentContent: TextView? = itemView.findViewById(R.id.comment_content)
    private var commentUser: TextView? = itemView.findViewById(R.id.comment_user)
    private var commentAmountText: TextView? = itemView.findViewById(R.id.comments_amount)
    private var commentAvatar: AvatarView? = itemView.findViewById(R.id.comment_avatar)
    private var cellDivider: View? = itemView.findViewById(R.id.comment_divider)
    var commentAnchor: View? = itemView.findViewById(R.id.comment_anchor)

    /**
     * Padded rows hide the divider, and a recycled row shows it again only after clearPadding.
     */
    override fun addNeededPadding() {
        super.addNeededPadding()
        if (this.cellDivider != null) {
            this.cellDivider!!.visibility = View.GONE
        }
    }

    override fun clearPadding() {
        super.clearPadding()
        if (this.cellDivider != null) {
            this.cellDivider!!.visibility = View.VISIBLE
        }
    }

    /**
     * Returns Unit for any other type, so NO_COMMENTS, NO_CONNECTION and ERROR rows ignore the
     * comment.
     */
    fun bind(comment: Comment) =
        when (itemViewType) {
            COMMENTS -> bindNewComment(comment, isReply = false)
            REPLY -> bindNewReply(comment)
            else -> Unit
        }

    private fun bindNewComment(comment: Comment, isReply: Boolean) =
        this.commentContent?.run {
            // Everything in this block is skipped when the row has no comment_content view;
            // trimming drops leading and trailing characters at or below space.
            text = comment.content.trim { it <= ' ' }

            commentUser?.text = comment.customer.getUserName()

            var commentsAmount = getTime(comment.createdAt)
            // Top-level comments in a list also get a reply count and a reply prompt; replies and
            // the detail screen show only the time.
            if (!isReply && !isCommentDetail) {
                val count = comment.numberOfReplies
                val replyText = if (count == 1) {
                    itemView.resources.getString(R.string.item_details_comments_replies_count_text)
                } else {
                    itemView.resources.getString(R.string.item_details_comments_replies_count_plural_text)
                }
                // For example, 3 replies append " •3" plus the plural label, while zero or
                // negative counts add nothing; the reply button label is appended in every case.
                commentsAmount += if (count <= 0) "" else " \u2022$count $replyText"
                commentsAmount += " \u2022${itemView.context.getString(R.string.item_details_comments_reply_button)}"
            }
            commentAmountText?.text = commentsAmount

            val avatar = comment.customer.thumbnail.small
            commentAvatar?.setInitialsFromString(comment.customer.getUserName())
            commentAvatar?.loadAvatarFromUrl(avatar)
        }

    private fun bindNewReply(comment: Comment) =
        this.commentContent?.run {
            // Replies get a 24 by 24 avatar with a 40 left margin, all passed through
            // SizeHelper.getPixels before being applied.
            val layoutParams = commentAvatar?.layoutParams as? ViewGroup.MarginLayoutParams
            layoutParams?.leftMargin = SizeHelper.getPixels(commentAvatar?.context, 40f)
            layoutParams?.width = SizeHelper.getPixels(commentAvatar?.context, 24f)
            layoutParams?.height = SizeHelper.getPixels(commentAvatar?.context, 24f)
            commentAvatar?.layoutParams = layoutParams

            // Binds the shared fields with isReply set, so no reply summary is added.
            bindNewComment(comment, isReply = true)
        }

    /**
     * The gap between the current clock and createdAt chooses the label.
     */
    private fun getTime(createdAt: Date): String {
        val calendar = Calendar.getInstance()
        val now = calendar.time
        val commentTime = (now.time - createdAt.time)
        return when {
            // Under 60 seconds, including future timestamps with a negative gap, the "now" string
            // is used; for example 90 seconds instead goes to ReadableRelativeTimeSpan with
            // MINUTES and into the past-time format.
            TimeUnit.MILLISECONDS.toSeconds(commentTime) < 60 -> itemView.context.getString(R.string.general_time_since_now_format)
            else -> itemView.context.getString(
                R.string.general_time_since_past_format,
                ReadableRelativeTimeSpan.fromMilliseconds(
                    commentTime,
                    ReadableRelativeTimeSpan.TimeSpanUnit.MINUTES
                )
            )
        }
    }
}
