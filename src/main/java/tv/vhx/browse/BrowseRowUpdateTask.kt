/*
 * Reloads a browse row's collection on a background thread every CHECK_INTERVAL while the row is
 * valid, and hands each non-empty page to the adapter on the main thread. start spawns at most one
 * loop thread, guarded by isRunning under a lock. stop sets the cancel flag and drops the pending
 * request. A cancel is undone by a load that still contains a live or pending video, so polling
 * continues.
 */
package tv.vhx.browse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import java.lang.ref.WeakReference
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.isLiveOrPending
import tv.vhx.extension.debugLog

/**
 * Milliseconds slept between reloads. The sleep is not interrupted, so a stopped loop can take up
 * to 8 s to notice the cancel.
 */
private const val CHECK_INTERVAL = 8_000L

class BrowseRowUpdateTask(browseRowAdapter: BrowseRowAdapter) {

    /**
     * Stays true until the loop thread exits, so a start within that window only clears the cancel
     * and the old thread keeps polling.
     */
    @Volatile private var isRunning = false
    @Volatile private var isCanceled = false

    private var isLoading = false

    /**
     * Held weakly so the thread does not keep the adapter alive; once it is collected, isValid
     * fails and the loop ends.
     */
    private val browseRowAdapterReference: WeakReference<BrowseRowAdapter> = WeakReference(browseRowAdapter)
    private val browseRowAdapter get() = browseRowAdapterReference.get()

    private fun startUpdateThread() {
        Thread {
            while (isValid()) {
                browseRowAdapter?.let { adapter ->
                    debugLog("Reloading ${adapter.collection.name} videos...")
                    isLoading = true

                    // the last reload has had its interval: drop it before the next
                    disposables.clear()
                    disposables.add(
                        VimeoOTTApiClient.product(adapter.product).collection(adapter.collection).items()
                            .filter { page -> page.total >= 0 && page.items.isNotEmpty() }
                            .map { page -> page.items }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(
                                onError = {
                                    // no-op
                                },
                                onNext = { items ->
                                    adapter.setItems(items)

                                    // A cancel only holds while the row has no live or pending video
                                    isCanceled = isCanceled && items.none { item -> item is Video && item.isLiveOrPending }

                                    isLoading = false
                                }
                            )
                    )

                    Thread.sleep(CHECK_INTERVAL)
                }
            }
            isRunning = false
        }.start()
    }

    internal fun isValid(): Boolean {
        val adapter = browseRowAdapter
        return adapter?.useFeatureLayout == true && adapter.attachedRecyclerView != null && !isCanceled
    }

    fun start() {
        synchronized(this) {
            isCanceled = false

            if (!isRunning) {
                isRunning = true
                startUpdateThread()
            }
        }
    }

    fun stop() {
        isCanceled = true
        disposables.clear()
    }

    internal val disposables = CompositeDisposable()
}
