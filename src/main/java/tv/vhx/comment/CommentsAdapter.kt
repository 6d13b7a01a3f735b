/*
 * Shows a video's comments, or one parent comment followed by its replies, in a RecyclerView,
 * fetching them page by page from the legacy REST API. refreshComments resets to page 1 and sends
 * either the replies request or the comments request, depending on replyingToComment. The scroll
 * listener added on attach raises currentPage and fetches further pages into the same two
 * callbacks. Each callback merges results into elements, updates totalElements, notifies the view
 * and reports CommentsFinishedLoading to onActionListener. getItemViewType picks a comment, reply,
 * loading, empty or error cell from elements, error and replyingToComment, which the loaders and
 * onError also change.
 */
package tv.vhx.comment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.Response
import tv.vhx.BaseAdapter
import tv.vhx.LoadPageOnScroll
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.legacy.ListReceiverError
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.urlForComments
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.extension.onLongClick
import tv.vhx.util.Device
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * The constructor's replyingToComment is assigned in init through the property setter, so a parent
 * passed here is already seeded into elements before any fetch.
 */
internal class CommentsAdapter(context: Context, private val video: Video, replyingToComment: Comment? = null) : BaseAdapter<Comment, CommentHolder>(context) {

    /**
     * Events raised to the host through onActionListener; a null comment in SelectedComment comes
     * from the empty-state and error cells rather than from a comment row.
     */
    sealed class Action {
        class SelectedComment(val comment: Comment?) : Action()
        class LongPressedComment(val comment: Comment?, val anchorView: View) : Action()
        class CommentsFinishedLoading(val success: Boolean) : Action()
    }

    var onActionListener: ((Action) -> Unit)? = null

    /**
     * Setting this clears the list and reseeds it with the new parent but does not fetch; callers
     * still need refreshComments.
     */
    var replyingToComment: Comment? = null
        set(value) {
            field = value
            reloadAdapter()
        }

    /**
     * Number of the last requested page: 0 before any load, set to 1 by loadComments, raised by
     * fetchNextPage and lowered by onError; commentsCallback reads it to choose between replacing
     * and appending.
     */
    private var currentPage = 0
    /**
     * Set by onError and cleared by loadComments; while non-null, positions at or past
     * elements.size render as the error cell.
     */
    private var error: ListReceiverError? = null

    /**
     * Handles reply pages; if replyingToComment has become null by the time the response arrives,
     * success does nothing and no finished event is sent.
     */
    private val commentDetailCallback: LegacyCallback<Comment> = object : LegacyCallback<Comment>() {

        override fun success(t: Comment?, response: Response) {
            this@CommentsAdapter.replyingToComment?.apply {
                // Update the parent comment with data (if it exists, otherwise keep what we have).
                content = t?.content ?: content
                customer = t?.customer ?: customer
                // Unlike the other fields, replies is overwritten even when the response carries
                // none.
                replies = t?.replies
                numberOfReplies = t?.numberOfReplies ?: numberOfReplies
                links = t?.links ?: links

                // Add original comment to list, and then the following replies received.
                val replies = (t?.replies ?: listOf()).toMutableList()
                // The parent goes first so that position 0 is the cell getItemViewType treats as
                // the parent comment.
                replies.add(0, this)

                setElements(replies, false)
                // The count includes the parent: three replies give totalElements 4.
                totalElements = replies.size

                notifyDataSetChanged()

                onActionListener?.invoke(Action.CommentsFinishedLoading(true))
            }
        }

        override fun failure(error: RetrofitError) {
            // onError lowers currentPage, so the next scroll fetch asks for the failed page again.
            this@CommentsAdapter.onError(ListReceiverError.fromRetrofitError(error), currentPage)
            onActionListener?.invoke(Action.CommentsFinishedLoading(false))
        }
    }

    private val commentsCallback: LegacyCallback<ItemListPage<Comment>> = object : LegacyCallback<ItemListPage<Comment>>() {

        override fun success(t: ItemListPage<Comment>?, response: Response) {
            val items = t?.items ?: listOf()

            // A null body counts as zero total comments.
            totalElements = t?.total ?: 0

            // currentPage is 1 only right after loadComments; pages requested by fetchNextPage are
            // 2 or higher and append.
            if (currentPage != 1) {
                // Append subsequent pages to the list.
                addElements(items)
            } else {
                // Replace all elements the first time we load the comments.
                setElements(items, true)
            }

            notifyDataSetChanged()

            onActionListener?.invoke(Action.CommentsFinishedLoading(true))
        }

        override fun failure(error: RetrofitError) {
            onActionListener?.invoke(Action.CommentsFinishedLoading(false))
            this@CommentsAdapter.onError(ListReceiverError.fromRetrofitError(error), currentPage)
        }
    }

    init {
        this.replyingToComment = replyingToComment
    }

    /**
     * With a parent, elements [parent, a, b] give 2 and true; [parent] alone gives 0 and an empty
     * list gives -1, both false.
     */
    fun hasComments(): Boolean {
        val numberOfComments = replyingToComment?.let {
            // Exclude the parent comment cell.
            elements.size - 1
        } ?: run {
            // No parent comment in the list.
            elements.size
        }
        return numberOfComments > 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentHolder {
        val inflater = LayoutInflater.from(context)

        // One-second window during which a tapped view ignores further taps on mobile.
        val timeLimitBetweenClicks = TimeUnit.SECONDS.toMillis(1)
        when (viewType) {
            // 3 is the loading cell type, the same literal returned by getItemViewType.
            3 -> {
                val view = inflater.inflate(R.layout.cell_loading, parent, false)
                val holder = CommentHolder(view, replyingToComment != null)

                // Keep the loading view hidden for the first two seconds.
                holder.itemView.visibility = View.INVISIBLE
                // The holder may be rebound to another type within the two seconds, so the type is
                // checked again, and hideLoading is read when the runnable runs, not when it was
                // posted.
                holder.itemView.postDelayed({
                    if (holder.itemViewType == 3) {
                        holder.itemView.visibility = if (hideLoading) View.INVISIBLE else View.VISIBLE
                    }
                }, 2000)

                return holder
            }
            CommentHolder.NO_COMMENTS -> {
                val view = inflater.inflate(R.layout.no_comments_layout, parent, false)
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // On mobile the view is made unclickable for one second to drop repeated
                        // taps.
                        if (Device.isMobile()) {
                            v.isClickable = false
                            v.postDelayed({ v.isClickable = true }, timeLimitBetweenClicks)
                        }
                        onActionListener?.invoke(Action.SelectedComment(null))
                    }
                })
                return CommentHolder(view, replyingToComment != null)
            }
            CommentHolder.COMMENTS -> {
                val view = inflater.inflate(R.layout.comment_layout, parent, false)
                return CommentHolder(view, replyingToComment != null)
            }
            CommentHolder.REPLY -> {
                val view = inflater.inflate(R.layout.comment_layout, parent, false)
                return CommentHolder(view, replyingToComment != null)
            }
            else -> {
                // Covers the error type and any type not matched above.
                val view = inflater.inflate(R.layout.comments_error_layout, parent, false)
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (Device.isMobile()) {
                            v.isClickable = false
                            v.postDelayed({ v.isClickable = true }, timeLimitBetweenClicks)
                        }
                        onActionListener?.invoke(Action.SelectedComment(null))
                    }

                })
                return CommentHolder(view, replyingToComment != null)
            }
        }
    }

    override fun onBindViewHolder(holder: CommentHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        when (holder.itemViewType) {
            CommentHolder.COMMENTS, CommentHolder.REPLY -> {
                // getOrNull skips positions past the loaded elements; the comment is stored in the
                // tag so the listeners report whatever comment the view is currently bound to.
                elements.getOrNull(position)?.apply {
                    holder.itemView.tag = this
                    holder.itemView.setOnClickListener {
                        if (Device.isMobile()) {
                            it.isClickable = false
                            it.postDelayed({ it.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
                        }
                        onActionListener?.invoke(Action.SelectedComment(it.tag as? Comment))
                    }
                    holder.itemView.onLongClick {
                        // The long press is reported only when the holder has an anchor view, but
                        // the event is consumed either way.
                        holder.commentAnchor?.let { anchor ->
                            onActionListener?.invoke(Action.LongPressedComment(it.tag as? Comment, anchor))
                        }
                        true
                    }
                    holder.bind(this)
                }
            }
            CommentHolder.NO_COMMENTS -> {
                // Update the empty-state message based on the flow.
                holder.itemView.findViewById<TextView?>(R.id.no_comments_message_textview)?.apply {
                    setText(if (replyingToComment != null) R.string.item_details_comments_no_replies_text else R.string.item_details_comments_no_comments_text)
                }
            }
            else -> {
                // Loading and error cells only need their padding cleared.
                holder.clearPadding()
            }
        }
    }

    override fun getItemCount(): Int {
        // Keeps room for a status cell: with no parent at least one row, and with a parent at
        // least two. For example, elements [parent] give 2 rows, and row 1 becomes the loading,
        // empty or error cell.
        return max(this.elements.size, if (replyingToComment == null) 1 else 2)
    }

    override fun getItemViewType(position: Int): Int {
        // Count comments without the parent comment cell.
        val numberOfComments = replyingToComment?.let {
            // Exclude the parent comment cell.
            this.elements.size - 1
        } ?: run {
            // No parent comment in the list.
            this.elements.size
        }

        // Trace with parent only and no error: position 0 is COMMENTS; position 1 is the loading
        // cell while isStillLoading, otherwise NO_COMMENTS. Without a parent and with loaded
        // comments, every position is COMMENTS.
        val lastCell = error != null && position >= this.elements.size
        val defaultCell = (position == 0 && replyingToComment != null || (hasComments() && replyingToComment == null))
        return when {
            lastCell -> CommentHolder.ERROR // Error cell
            defaultCell -> CommentHolder.COMMENTS // Parent comment or first-level comment
            hasComments() -> CommentHolder.REPLY // Replies
            isStillLoading -> 3 // Loading
            else -> CommentHolder.NO_COMMENTS // No comments
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Paging starts only once the adapter is attached to a RecyclerView.
        setupOnScrollListener(recyclerView)
    }

    override fun onError(error: ListReceiverError, page: Int) {
        // Roll back to the page we last received properly.
        this.error = error
        // Example: a failure on page 3 sets currentPage to 2 so the next scroll retries page 3; a
        // failure on page 1 leaves 0 and resets the list.
        currentPage--

        when (page) {
            1 -> {
                reloadAdapter()
            }
        }

    }

    /**
     * Without a parent this leaves elements empty and totalElements unchanged; with one,
     * totalElements becomes 2.
     */
    private fun reloadAdapter() {
        // Reset the list to only the parent comment, if any.
        elements.clear()
        replyingToComment?.apply {
            elements.add(this)
            totalElements = 2
        }
        notifyDataSetChanged()
    }

    /**
     * Starting over clears any error so the error cell disappears, and stores hideLoading for the
     * loading cell's delayed check.
     */
    private fun loadComments(hideLoading: Boolean) {
        currentPage = 1
        error = null
        this.hideLoading = hideLoading
        replyingToComment?.apply {
            RestClient.legacyApiServices().listRepliesForComment(id, video.urlForComments, currentPage).enqueue(commentDetailCallback)
        } ?: run {
            RestClient.legacyApiServices().listCommentsForVideo(video.urlForComments, currentPage).enqueue(commentsCallback)
        }
    }

    private fun setupOnScrollListener(recyclerView: RecyclerView?) {
        val onScrollListener = object : LoadPageOnScroll(this) {

            override fun fetchNextPage() {
                // The page is raised before the request so the callback and onError see the page
                // being fetched; reply pages go through commentDetailCallback, which rebuilds the
                // whole list each time.
                currentPage++
                replyingToComment?.apply {
                    RestClient.legacyApiServices().listRepliesForComment(id, video.urlForComments, currentPage).enqueue(commentDetailCallback)
                } ?: run {
                    RestClient.legacyApiServices().listCommentsForVideo(video.urlForComments, currentPage).enqueue(commentsCallback)
                }
            }
        }

        recyclerView?.addOnScrollListener(onScrollListener)
    }

    internal fun refreshComments(hideLoading: Boolean = false) {
        this.loadComments(hideLoading)
    }

    /**
     * Does nothing when no element has this id; the index is found now but removed later on the UI
     * handler.
     */
    fun removeComment(commentId: Long) {
        val commentIndex = elements.indexOfFirst { it.id == commentId }
        if (commentIndex >= 0) {
            VHXApplication.uiHandler.post {
                this.elements.removeAt(commentIndex)
                totalElements -= 1
                notifyItemRemoved(commentIndex)
            }
        }
    }

    /**
     * Set by loadComments and read by the loading cell's delayed runnable to keep it invisible.
     */
    private var hideLoading = false
}
