package tv.vhx.api.models.video

/**
 * The state of a video's download, stored by its [code].
 */
enum class DownloadStatus(val code: Int) {
    NONE(0),
    QUEUED(1),
    STARTING(2),
    IN_PROGRESS(3),
    PAUSED(4),
    COMPLETED(8),
    FAILED(16),
    STOPPED(32),
    WAITING_CONNECTION(64);

    companion object {
        fun fromCode(code: Int): DownloadStatus = values().firstOrNull { it.code == code } ?: NONE
    }
}
