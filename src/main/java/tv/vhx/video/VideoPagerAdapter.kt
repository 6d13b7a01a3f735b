/*
 * Builds the pages shown under a video's details: an up-next page when there are up-next videos,
 * then a comments list when the video has a non-blank comments link, so there can be zero, one or
 * two pages. The pager creates and drops each page's view through instantiateItem and destroyItem.
 * The adapter holds the live UpNextView and CommentsAdapter so that refreshComments, reloadUpNext
 * and a later up-next callback reach the page now on screen; the first two do nothing while their
 * page does not exist. A callback set before its page is built is stored and handed over when the
 * page is created. onTabSelected, also run once from init for position 0, shows the comment box
 * only while the comments page is selected.
 */
package tv.vhx.video

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.comment.CommentsAdapter
import tv.vhx.upnext.UpNextView
import tv.vhx.util.SafeLinearLayoutManager

/**
 * The pages under a video's details: its up-next list and its comments (each only when there is one to show).
 * The comment box shows with the comments page.
 */
class VideoPagerAdapter(
    private val video: Video,
    val upNextItems: List<Video>,
    private val commentBox: CommentBox?,
    loading: FrameLayout?
) : PagerAdapter() {

    private enum class Page(val title: Int) {
        UP_NEXT(R.string.item_details_up_next_title),
        COMMENTS(R.string.item_details_comments_title)
    }

    /**
     * A page's position in the pager is its index here: with no up-next items, comments is
     * position 0. getCount, getPageTitle and onTabSelected all index this list.
     */
    private val pages: List<Page> = listOfNotNull(
        Page.UP_NEXT.takeIf { upNextItems.isNotEmpty() },
        Page.COMMENTS.takeIf { !video.links.comments?.href.isNullOrBlank() }
    )

    val hasTabs: Boolean get() = pages.size > 1

    private var upNextView: UpNextView? = null
    private var commentsAdapter: CommentsAdapter? = null
    private var onUpNextItemActionCallback: ((VHXListItemHolder.ItemAction) -> Unit)? = null
    private var onCommentSelected: ((Comment) -> Unit)? = null

    /**
     * Applies the state of position 0 before any tab event. With only comments, the box shows at
     * once; with up-next first, it starts hidden.
     */
    init {
        loading?.visibility = View.INVISIBLE
        onTabSelected(0)
    }

    fun setOnUpNextItemActionCallback(callback: (VHXListItemHolder.ItemAction) -> Unit) {
        onUpNextItemActionCallback = callback
        upNextView?.onUpNextItemActionCallback = callback
    }

    fun setOnCommentSelectedListener(listener: (Comment) -> Unit) {
        onCommentSelected = listener
    }

    fun refreshComments() {
        commentsAdapter?.refreshComments(hideLoading = true)
    }

    fun reloadUpNext() {
        upNextView?.reload()
    }

    fun onTabSelected(position: Int) {
        // getOrNull makes an out-of-range position, such as 0 with no pages, count as not
        // comments, so the box is hidden instead of an exception being thrown.
        commentBox?.visibility = if (pages.getOrNull(position) == Page.COMMENTS) View.VISIBLE else View.GONE
        if (pages.getOrNull(position) != Page.COMMENTS) {
            // The keyboard is hidden whenever the box is, so it does not stay open over the
            // up-next page.
            commentBox?.hideKeyboard()
        }
    }

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence = VHXApplication.getString(pages[position].title)

    /**
     * instantiateItem returns the page view itself as its key, so a view matches only itself.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = when (pages[position]) {
            Page.UP_NEXT -> UpNextView(container.context).also {
                it.onUpNextItemActionCallback = onUpNextItemActionCallback
                it.setUpNextItems(upNextItems)
                upNextView = it
            }
            Page.COMMENTS -> RecyclerView(container.context).also { list ->
                val adapter = CommentsAdapter(container.context, video)
                // A tap on a comment goes to the listener from setOnCommentSelectedListener, which
                // is read at tap time, so a listener set later still counts. A tap whose action
                // carries no comment reloads the list instead, and a long press on a comment opens
                // its options anchored on the pressed view.
                adapter.onActionListener = { action ->
                    when (action) {
                        is CommentsAdapter.Action.SelectedComment ->
                            action.comment?.let { onCommentSelected?.invoke(it) } ?: adapter.refreshComments()
                        is CommentsAdapter.Action.LongPressedComment ->
                            action.comment?.let { CommentDetailFragment.showCommentOptions(action.anchorView, it, adapter) }
                        else -> Unit
                    }
                }
                list.layoutManager = SafeLinearLayoutManager(container.context)
                list.adapter = adapter
                adapter.refreshComments()
                commentsAdapter = adapter
            }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        // Each held reference is dropped only if it belongs to the view being destroyed, so a
        // replacement page built before the old one is destroyed keeps its reference.
        if (item === upNextView) upNextView = null
        if ((item as? RecyclerView)?.adapter === commentsAdapter) commentsAdapter = null
    }
}
