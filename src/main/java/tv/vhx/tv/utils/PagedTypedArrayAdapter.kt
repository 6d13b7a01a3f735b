/*
 * Fills a leanback array adapter page by page from a caller-supplied source and reports progress
 * through a LiveData of network state. fetchNextPage requests page currentPage + 1 and retries
 * failures for up to twenty seconds. On the main thread it then either replaces the contents with
 * the first page or appends later pages. An AtomicBoolean keeps a single request in flight, and
 * dataSource must be assigned before the first fetch. While the adapter is empty with placeholders
 * enabled, size and get report placeholder entries, and refresh resets everything and starts again
 * from page 1.
 */
package tv.vhx.tv.utils

import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import tv.vhx.api.models.ItemListPage
import tv.vhx.util.NetworkState

/**
 * A paged ArrayObjectAdapter implementation that can show placeholders while it is empty
 * and appends pages fetched from [dataSource] one at a time.
 */
abstract class PagedTypedArrayAdapter<T> : TypedArrayAdapter<T> {

    var pageSize = 0

    /**
     * A value of -1 means the total is still unknown, so an empty placeholder adapter shows a full
     * page of placeholders.
     */
    var totalItems = -1

    val currentPage: Int
        get() = mCurrentPage

    lateinit var dataSource: (page: Int) -> Single<out ItemListPage<out T>>

    var disposable: Disposable? = null

    private val fetching = AtomicBoolean(false)

    val networkState = MutableLiveData<NetworkState>()

    private var mCurrentPage: Int = 0

    private var usePlaceholder: Boolean = false

    /**
     * Both constructors store the page size, which also caps how many placeholders are shown, and
     * the placeholder flag.
     */
    constructor(usePlaceholder: Boolean, pageSize: Int, presenter: Presenter?) : super(presenter) {
        this.pageSize = pageSize
        this.usePlaceholder = usePlaceholder
    }
    constructor(usePlaceholder: Boolean, pageSize: Int, presenterSelector: PresenterSelector) : super(presenterSelector) {
        this.pageSize = pageSize
        this.usePlaceholder = usePlaceholder
    }

    override fun size(): Int {
        // The placeholder count applies only while nothing real is loaded: with pageSize 20,
        // totalItems -1 gives 20, totalItems 7 gives 7, and totalItems 0 gives 0.
        return if (usePlaceholder && super.size() == 0) {
            when {
                totalItems < 0 -> pageSize
                pageSize < totalItems -> pageSize
                else -> totalItems
            }
        } else {
            super.size()
        }
    }

    override fun get(index: Int): T {
        // Every index maps to the same placeholder while the adapter is empty.
        return if (usePlaceholder && super.size() == 0) placeHolder else super.get(index)
    }

    protected fun setItemsInternal(itemList: List<out T>, callback: DiffCallback<T>) {
        // Marking page 1 as loaded makes the next fetchNextPage request page 2 and append it
        // instead of replacing.
        mCurrentPage = 1
        super.setItems(itemList, callback)
    }

    /**
     * Disposes the current subscription.
     */
    open fun dispose() {
        disposable?.dispose()
    }

    /**
     * Verify whether we have loaded all the pages of the data set yet.
     *
     * @return true if totalItems is greater than the current number of items loaded
     */
    open fun hasNextPage(): Boolean {
        // This compares the loaded count with the last known total, which onSuccess updates.
        return size() < totalItems
    }

    fun isFetching(): Boolean {
        return fetching.get()
    }

    /**
     * Fetch the next page of data set and appends it to the existing set up to total.
     *
     */
    fun fetchNextPage() {
        if (!fetching.get()) {
            // Page 0 always fetches, while later calls stop once the loaded count reaches
            // totalItems.
            if (mCurrentPage != 0 && !hasNextPage()) return

            // The flag is raised before the chain is built and lowered by onError, onSuccess or
            // disposal.
            fetching.set(true)

            // A single start time covers every retry attempt, so the whole fetch gives up about
            // twenty seconds after it began.
            val startMillis = System.currentTimeMillis()

            // Each attempt times out after the retry window, and failures, timeouts included,
            // resubscribe only while the total elapsed time is under that window.
            val single = dataSource(mCurrentPage + 1)
                    .doOnDispose {
                        fetching.set(false)
                    }
                    .doOnSubscribe {
                        networkState.postValue(NetworkState.LOADING)
                    }
                    .map { result: ItemListPage<out T> ->
                        /**
                         * A count of -1 marks the default page, which is treated as an error.
                         */
                        if (result.count == -1) {
                            // Throwing turns the default page into an error, so the retry
                            // predicate can request it again.
                            throw Exception("Default item emitted")
                        } else {
                            result
                        }
                    }
                    .timeout(RETRY_WINDOW_MILLIS, TimeUnit.MILLISECONDS)
                    .retry { System.currentTimeMillis() - startMillis < RETRY_WINDOW_MILLIS }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())

            // Both handlers run on the main thread because of observeOn.
            disposable = single.subscribeBy(
                    onError = {
                        fetching.set(false)
                        networkState.postValue(NetworkState.error(it.message))
                    },
                    onSuccess = { result: ItemListPage<out T> ->
                        if (result.total > 0) {
                            // Only a positive total overwrites the known count, so a page
                            // reporting 0 keeps the earlier value.
                            totalItems = result.total
                        }
                        fetching.set(false)
                        if (result.count > 0) {
                            // The first page replaces the contents, which ends placeholder mode,
                            // and later pages are appended at the end.
                            mCurrentPage++
                            if (mCurrentPage == 1) {
                                this.setItems(result.items, null)
                            } else {
                                this.addAll(size(), result.items)
                            }
                        } else {
                            // An empty page ends paging by capping totalItems at the current size,
                            // so hasNextPage turns false.
                            totalItems = size()
                        }
                        networkState.postValue(NetworkState.LOADED)
                    }
            )
        }
    }

    open fun refresh() {
        // Disposing runs doOnDispose, which clears the fetching flag so the new fetch below is not
        // blocked.
        disposable?.dispose()
        mCurrentPage = 0
        // With totalItems at 0, an empty placeholder adapter reports size 0 until the first page
        // arrives.
        totalItems = 0
        this.clear()
        fetchNextPage()
    }

    abstract val placeHolder: T

    companion object {
        /**
         * Twenty seconds serves both as the per-attempt timeout and as the total retry window.
         */
        private const val RETRY_WINDOW_MILLIS: Long = 20 * 1000
    }
}
