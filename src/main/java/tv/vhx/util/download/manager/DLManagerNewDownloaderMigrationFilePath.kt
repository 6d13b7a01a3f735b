package tv.vhx.util.download.manager

import android.net.Uri

// The file path of the engine's local playback URL
internal fun DLManagerNewDownloaderMigrationFilePath(localPath: String): String = Uri.parse(localPath).path ?: localPath
