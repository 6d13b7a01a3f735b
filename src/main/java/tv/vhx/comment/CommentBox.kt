/*
 * A comment input with a post button. configureForVideo or configureForReply must be called first
 * to supply the video, the purchase whose access counts, and a listener; until then post does
 * nothing. Whether the customer may comment is checked when the box gains focus, on each post, and
 * whenever updateCommentBoxPermissions sets the button's state. A post sends the trimmed text
 * through the legacy REST service, with the replied-to comment's id as parent, and passes the
 * server's comment to the listener.
 */
package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import okhttp3.Response
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.urlForComments
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.PurchaseManager

/**
 * The box under a video (or a comment) where a customer writes and posts a comment. A customer who is signed out
 * is asked to sign in (RequestPermission); one without access to the video is sent to the subscription gate
 * (Forbidden).
 */
class CommentBox @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Reported to the listener; the comment in CommentPosted is null when the server's reply
     * carries no body.
     */
    sealed class Action {
        object Forbidden : Action()
        object RequestPermission : Action()
        class CommentPosted(val comment: Comment?) : Action()
    }

    private val input: EditText
    private val postButton: Button

    private var video: Video? = null
    private var parentPurchaseId: Long? = null
    private var replyingTo: Comment? = null
    private var actionListener: ((Action) -> Unit)? = null

    init {
        View.inflate(context, R.layout.view_comment_box, this)
        orientation = HORIZONTAL
        // The non-null assertions make a layout lacking these ids fail at construction instead of
        // later.
        input = findViewById<EditText>(R.id.comment_box_input)!!
        postButton = findViewById<Button>(R.id.comment_box_post)!!
        // Focusing the box without access clears the focus, hides the keyboard and asks for
        // access, so no text is typed that could not be posted.
        input.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && !canComment()) {
                input.clearFocus()
                hideKeyboard()
                requestAccess()
            }
        }
        postButton.setOnClickListener { post() }
    }

    fun configureForVideo(video: Video, parentCollectionId: Long?, parentPurchaseId: Long?, listener: (Action) -> Unit) {
        this.video = video
        this.parentPurchaseId = parentPurchaseId
        this.actionListener = listener
        updateCommentBoxPermissions()
    }

    /** Replies to [comment] instead of commenting on the video. */
    fun configureForReply(video: Video, comment: Comment, parentPurchaseId: Long?, listener: (Action) -> Unit) {
        // replyingTo is set before configureForVideo runs, and configureForVideo never resets it,
        // so the reply target holds until it is changed here.
        replyingTo = comment
        configureForVideo(video, null, parentPurchaseId, listener)
    }

    fun updateCommentBoxPermissions() {
        // The button's state is computed only here, so this must be called again after a sign-in
        // or a change in access.
        postButton.isEnabled = canComment()
    }

    fun showKeyboard() {
        input.requestFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(input, 0)
    }

    fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Requires a signed-in customer and, when a purchase id is set, access to that purchase;
     * without one, the general permission is checked instead. For example, a signed-in customer
     * lacking purchase 42 gets false even if hasPermission is true.
     */
    private fun canComment(): Boolean {
        val purchaseId = parentPurchaseId
        return VHXApplication.preferences.isLoggedIn &&
            if (purchaseId != null) PurchaseManager.hasAccess(purchaseId) else PermissionManager.hasPermission()
    }

    /**
     * A signed-in customer who still cannot comment lacks access and gets Forbidden; a signed-out
     * one is asked to sign in.
     */
    private fun requestAccess() {
        if (VHXApplication.preferences.isLoggedIn) {
            actionListener?.invoke(Action.Forbidden)
        } else {
            actionListener?.invoke(Action.RequestPermission)
        }
    }

    private fun post() {
        val theVideo = video ?: return
        // Text made only of whitespace trims to empty and is not posted.
        val content = input.text.toString().trim()
        if (content.isEmpty()) return
        if (!canComment()) {
            requestAccess()
            return
        }
        // Disabled during the request so a second tap cannot post twice; both callbacks enable it
        // again.
        postButton.isEnabled = false
        // The video is sent as its comments URL, and a parent id is added only for replies.
        val body = mutableMapOf("video" to theVideo.urlForComments, "content" to content)
        replyingTo?.let { body["parent"] = it.id.toString() }
        RestClient.legacyApiServices().postComment(body).enqueue(object : LegacyCallback<Comment>() {
            override fun success(t: Comment?, response: Response) {
                postButton.isEnabled = true
                // The text is cleared only on success, so a failed post keeps what was typed for
                // another try.
                input.text = null
                hideKeyboard()
                actionListener?.invoke(Action.CommentPosted(t))
            }

            override fun failure(error: RetrofitError) {
                postButton.isEnabled = true
                VHXApplication.showToast(R.string.item_details_comments_post_error)
            }
        })
    }
}
