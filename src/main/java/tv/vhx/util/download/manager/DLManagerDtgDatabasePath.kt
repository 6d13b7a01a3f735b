package tv.vhx.util.download.manager

import java.io.File
import tv.vhx.VHXApplication

/**
 * Null while the database file does not exist yet.
 */
internal object DLManagerDtgDatabasePath: () -> String? {
    // The DownloadToGo engine keeps its items and files in this database
    override fun invoke(): String? =
        File(VHXApplication.context.filesDir, "dtg/clear/db.sqlite").takeIf { it.exists() }?.absolutePath
}
