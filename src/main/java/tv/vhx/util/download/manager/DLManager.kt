package tv.vhx.util.download.manager

/**
 * Maximum number of downloads that may simultaneously occur.
 */
const val MAX_SIMULTANEOUS_DOWNLOADS = 1
