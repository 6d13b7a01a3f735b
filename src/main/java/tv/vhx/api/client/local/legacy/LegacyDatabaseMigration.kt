package tv.vhx.api.client.local.legacy

import tv.vhx.VHXApplication

/**
 * Removes the database of the app's versions before Room, whose content the API gives again.
 */
object LegacyDatabaseMigration {

    private const val LEGACY_DATABASE_NAME = "vhx.db"

    fun migrate(onComplete: () -> Unit) {
        VHXApplication.context.deleteDatabase(LEGACY_DATABASE_NAME)
        onComplete()
    }
}
