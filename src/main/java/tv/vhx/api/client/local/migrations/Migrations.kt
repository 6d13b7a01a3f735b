/*
 * Registers a Room migration for each version step from 3 up to 15. Room chains these steps, so a
 * database opened at version 7 runs the eight steps from 7→8 through 14→15 before use. No step
 * touches the database, so an old file opens only if its tables already match what Room expects at
 * version 15. Room checks this after the chain runs.
 */
package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// The steps between the database versions the app shipped before version 15. The schemas of those
// versions are not part of this source, so no step changes a table.

object Migration_3_to_4 : Migration(3, 4) {
    /**
     * Every step has this same empty body. Each object only gives Room the version pair, so Room
     * finds a path and does not treat the step as missing.
     */
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_4_to_5 : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_5_to_6 : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_6_to_7 : Migration(6, 7) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_7_to_8 : Migration(7, 8) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_8_to_9 : Migration(8, 9) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_9_to_10 : Migration(9, 10) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_10_to_11 : Migration(10, 11) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_11_to_12 : Migration(11, 12) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_12_to_13 : Migration(12, 13) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_13_to_14 : Migration(13, 14) {
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}

object Migration_14_to_15 : Migration(14, 15) {
    /**
     * The last step ends the chain at version 15. A later schema version needs a step from 15
     * added.
     */
    override fun migrate(database: SupportSQLiteDatabase) = Unit
}
