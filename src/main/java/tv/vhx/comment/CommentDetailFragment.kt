/*
 * Shows a comment and its replies in a list with a reply box below. newInstance hands over the
 * video, the comment and the callback as fields, not arguments, so a fragment recreated without
 * them pops itself off the back stack when its view is created. Long presses in the list open a
 * menu whose copy and delete choices act on the comment. The reply box's access requests go to the
 * callback, a posted reply refreshes the list, and destroying the view reports DISMISS.
 */
package tv.vhx.comment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import okhttp3.Response
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.extension.lazyBind
import tv.vhx.util.SafeLinearLayoutManager

/**
 * A comment with its replies, over the video's details, with a box to reply to it.
 */
class CommentDetailFragment : BaseFragment() {

    /**
     * These values are what onAction receives: the two access requests passed on from the reply
     * box, and DISMISS when the view is destroyed.
     */
    enum class Action {
        REQUEST_PERMISSION,
        FORBIDDEN,
        DISMISS
    }

    companion object {
        const val COMMENT_VIDEO_ID_EXTRA = "CommentDetailFragment.CommentVideoId"

        fun newInstance(video: Video, comment: Comment, onAction: (Action) -> Unit): CommentDetailFragment {
            val fragment = CommentDetailFragment()
            fragment.video = video
            fragment.comment = comment
            fragment.onAction = onAction
            // Only the video id goes into the arguments; the video and comment themselves exist
            // only in fields and are lost when the fragment is recreated.
            fragment.arguments = Bundle().apply { putLong(COMMENT_VIDEO_ID_EXTRA, video.id) }
            return fragment
        }

        /** Copy, delete (own comment) or report (another's) [comment], from a long press on [anchor]. */
        internal fun showCommentOptions(anchor: View, comment: Comment, adapter: CommentsAdapter) {
            // Compares the comment's customer id, as a string, with the stored user id to decide
            // whether the delete choice is offered.
            val isOwner = comment.customer.id?.toString() == VHXApplication.preferences.userId
            val menu = CommentOptionsPopupMenu(anchor, isOwner)
            menu.itemSelectedListener = { option ->
                when (option) {
                    // Copies the comment text as plain text, with no clip label.
                    CommentOptionsPopupMenu.CommentOption.COPY -> {
                        (anchor.context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                            ?.setPrimaryClip(ClipData.newPlainText(null, comment.content))
                    }
                    CommentOptionsPopupMenu.CommentOption.DELETE -> {
                        // The list drops the comment only after the server confirms the deletion;
                        // on failure a toast appears and the comment stays.
                        RestClient.legacyApiServices().deleteComment(comment.id).enqueue(object : LegacyCallback<Comment>() {
                            override fun success(t: Comment?, response: Response) {
                                adapter.removeComment(comment.id)
                            }

                            override fun failure(error: RetrofitError) {
                                VHXApplication.showToast(R.string.general_content_load_title_error)
                            }
                        })
                    }
                    else -> Unit
                }
                menu.dismiss()
            }
            menu.show()
        }
    }

    private var video: Video? = null
    private var comment: Comment? = null
    private var onAction: ((Action) -> Unit)? = null
    private var adapter: CommentsAdapter? = null

    private val commentList: RecyclerView? by lazyBind(R.id.comment_detail_list)
    private val commentBox: CommentBox? by lazyBind(R.id.comment_detail_box)
    private val closeButton: ImageView? by lazyBind(R.id.comment_detail_close)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_comment_detail, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val theVideo = video
        val theComment = comment
        // These fields are null when the fragment has been recreated, because newInstance never
        // put them in the arguments, so the fragment removes itself instead.
        if (theVideo == null || theComment == null) {
            parentFragmentManager.popBackStack()
            return
        }
        val commentsAdapter = CommentsAdapter(view.context, theVideo, theComment)
        commentsAdapter.onActionListener = { action ->
            when (action) {
                is CommentsAdapter.Action.LongPressedComment ->
                    action.comment?.let { showCommentOptions(action.anchorView, it, commentsAdapter) }
                else -> Unit
            }
        }
        adapter = commentsAdapter
        commentList?.layoutManager = SafeLinearLayoutManager(view.context)
        commentList?.adapter = commentsAdapter
        // Starts the adapter's load of the comment and its replies once the list is attached.
        commentsAdapter.refreshComments()

        // Passing null as the purchase id makes the box check the general permission rather than
        // access to a purchase.
        commentBox?.configureForReply(theVideo, theComment, null) { action ->
            when (action) {
                is CommentBox.Action.RequestPermission -> onAction?.invoke(Action.REQUEST_PERMISSION)
                is CommentBox.Action.Forbidden -> onAction?.invoke(Action.FORBIDDEN)
                is CommentBox.Action.CommentPosted -> commentsAdapter.refreshComments(hideLoading = true)
            }
        }
        closeButton?.setOnClickListener {
            // Pops every back-stack entry down to and including the one named after this class.
            parentFragmentManager.popBackStack(CommentDetailFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    override fun onDestroyView() {
        // Hides the keyboard first, while the box still belongs to the window its token comes
        // from.
        commentBox?.hideKeyboard()
        super.onDestroyView()
        // DISMISS is sent every time the view is destroyed, including when the fragment only moves
        // onto the back stack.
        onAction?.invoke(Action.DISMISS)
    }

    /**
     * For use after a sign-in or purchase: re-checks the box's access and brings up the keyboard
     * so the customer can start typing.
     */
    fun updateCommentPermissions() {
        commentBox?.updateCommentBoxPermissions()
        commentBox?.showKeyboard()
    }
}
