package tv.vhx.extension

import com.kaltura.dtg.DownloadItem

/**
 * How much of the item is downloaded, from 0 to 100.
 */
fun DownloadItem.downloadPercent(): Int =
    if (estimatedSizeBytes > 0) (downloadedSizeBytes * 100 / estimatedSizeBytes).toInt().coerceIn(0, 100) else 0

/**
 * How well the track fits a download quality of [minBitrate]: the lowest bitrate at or above it scores
 * best, then the highest below it.
 */
fun DownloadItem.Track.score(minBitrate: Long): Long =
    if (bitrate >= minBitrate) Long.MAX_VALUE - bitrate else bitrate
