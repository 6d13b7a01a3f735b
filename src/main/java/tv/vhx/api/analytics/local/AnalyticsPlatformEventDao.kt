/*
 * Declares a Room DAO interface for analytics platform events.
 */
package tv.vhx.api.analytics.local

import androidx.room.Dao

@Dao
interface AnalyticsPlatformEventDao
