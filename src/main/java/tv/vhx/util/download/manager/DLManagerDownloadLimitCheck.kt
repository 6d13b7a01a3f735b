package tv.vhx.util.download.manager

import io.reactivex.functions.Action

internal object DLManagerDownloadLimitCheck: Action {
    override fun run() {
        // An AssertionError ends the chain quietly: the video waits for its turn in the queue
        if (offlineContentApi.countRunningDownloads() >= MAX_SIMULTANEOUS_DOWNLOADS) {
            // The limit is inclusive: when the running count equals MAX_SIMULTANEOUS_DOWNLOADS, no
            // new download starts.
            throw AssertionError("Maximum number of downloads reached")
        }
    }
}
