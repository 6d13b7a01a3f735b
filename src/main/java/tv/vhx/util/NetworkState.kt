package tv.vhx.util

/**
 * The state of a page being loaded: running, done, or failed with its [exception].
 */
data class NetworkState(val status: Status, val exception: Throwable? = null) {

    enum class Status {
        RUNNING, SUCCESS, FAILED
    }

    companion object {
        val LOADED = NetworkState(Status.SUCCESS)
        val LOADING = NetworkState(Status.RUNNING)

        fun error(message: String?) = NetworkState(Status.FAILED, Exception(message))
    }
}
