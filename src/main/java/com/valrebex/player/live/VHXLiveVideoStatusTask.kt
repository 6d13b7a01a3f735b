/*
 * Polls a live video's status through VHXClient on a background thread launched by start(). Each
 * poll sleeps and then calls itself again until a final result reaches observerCallback.
 * DISCONNECTED and PENDING replies are polled again every CHECK_INTERVAL. A disconnection that
 * lasts past DISCONNECT_RETRY_TIMEOUT ends with a TimeoutException failure. Any other status
 * triggers a full reload of the video info, which succeeds on STARTED or ENDED. firstDisconnect is
 * shared between both paths and reset whenever a non-disconnected reply arrives, while stop() sets
 * isCanceled, which both paths check before issuing a request.
 */
package com.valrebex.player.live

import com.valrebex.player.vhx.FetchFailedException
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import java.util.concurrent.TimeoutException

/**
 * Delay in milliseconds before re-polling after pending, disconnected, unfinished or failed
 * replies.
 */
const val CHECK_INTERVAL = 4000L
/**
 * Used only when ignoreStarted is set and the status poll reports STARTED.
 */
const val CHECK_INTERVAL_WHILE_LIVE = 30000L
/**
 * Measured from the first DISCONNECTED reply in a streak; at 4000 ms per poll that is roughly 30
 * polls before failing.
 */
const val DISCONNECT_RETRY_TIMEOUT = 120000L
const val TIMEOUT_EXCEPTION_MESSAGE = "Live stream was in disconnected status for too long"

class VHXLiveVideoStatusTask(
    private val videoInfo: VHXVideoInfo,
    private val ignoreStarted: Boolean,
    val observerCallback: (Result) -> Unit
) {
    /**
     * Thread.start throws IllegalThreadStateException if called twice, so start() can be used once
     * per task.
     */
    private val taskThread = Thread { request() }
    /**
     * Epoch milliseconds of the first DISCONNECTED reply in the current streak; 0 means no streak.
     */
    private var firstDisconnect: Long = 0

    /**
     * Volatile so a stop() from another thread is seen by the polling thread.
     */
    @Volatile
    var isCanceled: Boolean = false
        private set

    fun start() {
        taskThread.start()
    }

    private fun request() {
        // Uses the same lock as stop(), so the cancel check and issuing the request are not
        // interleaved with cancellation.
        synchronized(this) {
            if (isCanceled) {
                return@synchronized
            }

            VHXClient.getInstance()!!.getLiveStatus(
                videoInfo.vhxId,
                object : FetchListener<VHXVideoInfo.LiveStatus> {
                    override fun onSuccess(liveStatus: VHXVideoInfo.LiveStatus) {
                        when (liveStatus) {
                            // Disconnected
                            VHXVideoInfo.LiveStatus.DISCONNECTED -> {
                                // The first DISCONNECTED reply only starts the clock and returns
                                // false, so at least one retry follows.
                                if (reachedDisconnectTimeout()) {
                                    observerCallback(Result.Failure(TimeoutException(TIMEOUT_EXCEPTION_MESSAGE)))
                                    isCanceled = true
                                } else {
                                    Thread.sleep(CHECK_INTERVAL)
                                    request()
                                }
                            }

                            // Pending
                            VHXVideoInfo.LiveStatus.PENDING -> {
                                firstDisconnect = 0
                                Thread.sleep(CHECK_INTERVAL)
                                request()
                            }

                            // Any other status
                            else -> {
                                // Keep polling at a longer interval while started streams are ignored
                                if (ignoreStarted && liveStatus == VHXVideoInfo.LiveStatus.STARTED) {
                                    Thread.sleep(CHECK_INTERVAL_WHILE_LIVE)
                                    request()
                                } else {
                                    firstDisconnect = 0
                                    refreshVideoInfo()
                                }
                            }
                        }
                    }

                    override fun onFailure(throwable: Throwable) {
                        (throwable as? FetchFailedException)?.run {
                            // Only 404 and 406 end polling with a failure; every other error
                            // retries after CHECK_INTERVAL.
                            if (statusCode in setOf(404, 406)) {
                                observerCallback(Result.Failure(throwable))
                                // Non-local return out of onFailure, allowed because run is
                                // inline.
                                return
                            }
                        }

                        // Recursive retry
                        Thread.sleep(CHECK_INTERVAL)
                        request()
                    }
                }
            )
        }
    }

    /**
     * Reached from the status poll for statuses other than DISCONNECTED, PENDING or an ignored
     * STARTED.
     */
    private fun refreshVideoInfo() {
        if (isCanceled) {
            return
        }

        VHXClient.getInstance()!!.loadVHXVideoInfo(videoInfo.vhxId, object : FetchListener<VHXVideoInfo> {
            override fun onSuccess(videoInfo: VHXVideoInfo) {
                when (videoInfo.liveStatus) {
                    // Here STARTED counts as final even when ignoreStarted is set.
                    VHXVideoInfo.LiveStatus.STARTED, VHXVideoInfo.LiveStatus.ENDED -> {
                        isCanceled = true
                        firstDisconnect = 0
                        observerCallback(Result.Success(videoInfo))
                    }

                    VHXVideoInfo.LiveStatus.DISCONNECTED -> {
                        if (reachedDisconnectTimeout()) {
                            observerCallback(Result.Failure(TimeoutException(TIMEOUT_EXCEPTION_MESSAGE)))
                            isCanceled = true
                        } else {
                            Thread.sleep(CHECK_INTERVAL)
                            request()
                        }
                    }

                    else -> {
                        // Unfinished statuses return to the lighter status poll rather than
                        // reloading again.
                        firstDisconnect = 0
                        Thread.sleep(CHECK_INTERVAL)
                        request()
                    }
                }
            }

            override fun onFailure(throwable: Throwable) {
                (throwable as? FetchFailedException)?.run {
                    if (statusCode in setOf(404, 406)) {
                        observerCallback(Result.Failure(throwable))
                        return
                    }
                }

                // Retries the reload itself, not the status poll.
                Thread.sleep(CHECK_INTERVAL)
                refreshVideoInfo()
            }
        })
    }

    private fun reachedDisconnectTimeout(): Boolean {
        if (firstDisconnect == 0L) {
            firstDisconnect = System.currentTimeMillis()
        }
        // With firstDisconnect = 1000, a check at 121000 gives 120000, which is not over the
        // limit, while 121001 is.
        return (System.currentTimeMillis() - firstDisconnect) > DISCONNECT_RETRY_TIMEOUT
    }

    /**
     * Waits for the lock held inside request(), then blocks any further requests.
     */
    fun stop() {
        synchronized(this) {
            isCanceled = true
        }
    }

    /**
     * Success carries the reloaded info; Failure carries the timeout or the 404/406 exception.
     */
    sealed class Result {
        class Success(val vhxVideoInfo: VHXVideoInfo) : Result()
        class Failure(val throwable: Throwable) : Result()
    }
}
