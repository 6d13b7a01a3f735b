/*
 * Lists the search results for one piece of metadata. setMetadata, or refreshIfEmpty on an empty
 * list, starts a search. The search drops earlier subscriptions, shows the spinner, and on success
 * refills the items list that the inner adapter reads, leaving out the current video. The metadata
 * must be set through newInstance or setMetadata before startObserving, which otherwise returns at
 * once. The running search is dropped when the view is destroyed.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.lazyBind
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.video.VideoDetailFragment

/**
 * The videos that share a piece of metadata (a cast or crew member, a genre, a tag) with the video shown above,
 * found through the product's search. A tap on a video shows it in the video screen.
 */
class MetadataSearchFragment : Fragment() {

    companion object {
        /**
         * Sets the fields directly and starts no search; one runs only once setMetadata or
         * refreshIfEmpty is called.
         */
        fun newInstance(metadata: Metadata, parentCollectionId: Long?, videoId: Long?): MetadataSearchFragment {
            val fragment = MetadataSearchFragment()
            fragment.metadata = metadata
            fragment.parentCollectionId = parentCollectionId
            fragment.videoId = videoId
            return fragment
        }
    }

    private var metadata: Metadata? = null
    private var parentCollectionId: Long? = null
    private var videoId: Long? = null

    /**
     * Shared by the adapter and the search: the adapter reads it on each bind, and a successful
     * search replaces its contents.
     */
    private val items: MutableList<Item> = mutableListOf()
    /**
     * Holds the running search; it is cleared before each new search and when the view is
     * destroyed.
     */
    private val disposables = CompositeDisposable()

    private val title: TextView? by lazyBind(R.id.metadata_search_title)
    private val list: RecyclerView? by lazyBind(R.id.metadata_search_list)
    private val loading: ProgressBar? by lazyBind(R.id.metadata_search_loading)
    private val message: TextView? by lazyBind(R.id.metadata_search_message)

    private val adapter = object : RecyclerView.Adapter<VHXListItemHolder>() {
        // parentCollectionId is read when a holder is created, so holders made before a later
        // setMetadata keep the earlier value.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHXListItemHolder =
            VHXListItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.up_next_item_layout, parent, false), parentCollectionId, Screen.VIDEO_DETAIL)

        override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) {
            // Only a Selected action on a Video loads that video, and only when the parent is a
            // VideoDetailFragment; any other action or item is ignored.
            holder.onItemActionCallback = { action ->
                val video = action.item as? Video
                if (action is VHXListItemHolder.ItemAction.Selected && video != null) {
                    (parentFragment as? VideoDetailFragment)?.loadNewVideo(Bundle().apply {
                        putLong(VideoDetailFragment.VIDEO_ID_EXTRA, video.id)
                        // Asks the video screen to play the chosen video on its own.
                        putBoolean(VideoDetailFragment.AUTOPLAY_EXTRA, true)
                    })
                }
            }
            // The second argument is true only for the last row; with 5 items, only position 4
            // gets true.
            holder.bind(items[position], position == items.lastIndex)
        }

        override fun getItemCount(): Int = items.size
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_metadata_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        list?.layoutManager = SafeLinearLayoutManager(view.context)
        list?.adapter = adapter
        // Shows the title for metadata that was set before the view existed; no search starts
        // here.
        showTitle()
    }

    override fun onDestroyView() {
        // Drops the running search first, so its result cannot arrive after the view is gone.
        dispose()
        super.onDestroyView()
    }

    fun setMetadata(metadata: Metadata, parentCollectionId: Long?, videoId: Long?) {
        this.metadata = metadata
        this.parentCollectionId = parentCollectionId
        this.videoId = videoId
        // Clears the old results at once, so the previous metadata's videos do not show while the
        // new search runs.
        items.clear()
        adapter.notifyDataSetChanged()
        showTitle()
        startObserving()
    }

    fun refreshIfEmpty() {
        // A search that failed or found nothing leaves the list empty, so both cases run the
        // search again.
        if (items.isEmpty()) {
            startObserving()
        }
    }

    fun dispose() {
        // clear disposes the subscriptions but keeps the container usable for later searches,
        // unlike dispose.
        disposables.clear()
    }

    /** Runs the search for the metadata and shows its videos. */
    fun startObserving() {
        // Without metadata nothing happens, and the spinner and message keep their current state.
        val theMetadata = metadata ?: return
        // Drops any earlier search, so only the newest result fills the list.
        dispose()
        loading?.visibility = View.VISIBLE
        message?.visibility = View.GONE
        // For a known metadata type exactly one of these four is non-null; the others go to the
        // search as null.
        val cast = (theMetadata as? Metadata.CastMember)?.name
        val crew = (theMetadata as? Metadata.CrewMember)?.name
        // A genre is searched by its keyword, falling back to its name when there is no keyword.
        val genre = (theMetadata as? Metadata.Genre)?.let { it.keyword ?: it.name }
        val tag = (theMetadata as? Metadata.Tag)?.name
        // Results are handled on the main thread because they change views and the adapter; on
        // error the items are left as they were and only the message changes.
        VimeoOTTApiClient.getBrandedProductApiClient().searchForVideos(cast, crew, genre, tag)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    loading?.visibility = View.GONE
                    message?.setText(R.string.general_content_load_title_error)
                    message?.visibility = View.VISIBLE
                },
                onSuccess = { page ->
                    loading?.visibility = View.GONE
                    items.clear()
                    items.addAll(page.items.filter { (it as? Video)?.id != videoId })
                    adapter.notifyDataSetChanged()
                    if (items.isEmpty()) {
                        // A search whose only hit is the current video also ends here, because
                        // that video is filtered out.
                        message?.setText(R.string.item_details_metadata_no_results_text)
                        message?.visibility = View.VISIBLE
                    }
                }
            )
            .addTo(disposables)
    }

    private fun showTitle() {
        // Any other metadata type, or none, leaves the title empty.
        title?.text = when (val theMetadata = metadata) {
            is Metadata.CastMember -> theMetadata.name
            is Metadata.CrewMember -> theMetadata.name
            is Metadata.Genre -> theMetadata.name
            is Metadata.Tag -> theMetadata.name
            else -> null
        }
    }
}
