/*
 * Defines the app's Room database: it lists every stored entity, exposes one generated DAO per
 * table group, and builds the instance through create. create first settles the file name in
 * stored preferences, then hands that name to the Room builder along with the chained schema
 * migrations. Opening an older file then upgrades it step by step to DATABASE_VERSION. When no
 * chain of migrations reaches the current version, the builder's destructive fallback drops and
 * recreates every table instead.
 */
@file:JvmName("VimeoOttDatabaseKt")

package tv.vhx.api.client.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.local.AnalyticsPlatformEvent
import tv.vhx.api.analytics.local.AnalyticsPlatformEventDao
import tv.vhx.api.analytics.local.AnalyticsVideoEvent
import tv.vhx.api.analytics.local.AnalyticsVideoEventDao
import tv.vhx.api.client.local.collection.CollectionDao
import tv.vhx.api.client.local.collection.CollectionEmbeddedDao
import tv.vhx.api.client.local.item.ItemRelationshipDao
import tv.vhx.api.client.local.migrations.Migration_10_to_11
import tv.vhx.api.client.local.migrations.Migration_11_to_12
import tv.vhx.api.client.local.migrations.Migration_12_to_13
import tv.vhx.api.client.local.migrations.Migration_13_to_14
import tv.vhx.api.client.local.migrations.Migration_14_to_15
import tv.vhx.api.client.local.migrations.Migration_3_to_4
import tv.vhx.api.client.local.migrations.Migration_4_to_5
import tv.vhx.api.client.local.migrations.Migration_5_to_6
import tv.vhx.api.client.local.migrations.Migration_6_to_7
import tv.vhx.api.client.local.migrations.Migration_7_to_8
import tv.vhx.api.client.local.migrations.Migration_8_to_9
import tv.vhx.api.client.local.migrations.Migration_9_to_10
import tv.vhx.api.client.local.product.ProductDao
import tv.vhx.api.client.local.purchase.PurchaseDao
import tv.vhx.api.client.local.purchase.PurchaseItemDao
import tv.vhx.api.client.local.video.MetadataDao
import tv.vhx.api.client.local.video.OfflineVideoDao
import tv.vhx.api.client.local.video.VideoDao
import tv.vhx.api.client.local.video.files.VideoFileDao
import tv.vhx.api.client.local.video.playstate.PlayStateDao
import tv.vhx.api.client.local.video.subtitle.OfflineSubtitleDao
import tv.vhx.api.client.local.video.subtitle.SubtitleDao
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionEmbedded
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoFile
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.util.Branded

/**
 * Schema version that Room compares with the version stored in the file. Raising it needs a
 * Migration ending at the new value in migrations; without one, opening an existing file wipes it
 * through the destructive fallback.
 */
const val DATABASE_VERSION = 15
/**
 * File name used when preferences hold no name, or when the app id is listed in
 * APP_IDS_WHICH_FAILED_MIGRATION.
 */
const val DEFAULT_DB_NAME = "vimeo-ott.db"

/**
 * Each listed class becomes a table, so adding, removing or changing one alters the schema. That
 * needs a DATABASE_VERSION bump plus a matching migration.
 */
@Database(
        entities = [
            // Videos & subtitles
            Video::class,
            Metadata.CastMember::class,
            Metadata.CrewMember::class,
            Metadata.Genre::class,
            Metadata.ReleaseDate::class,
            Metadata.Rating::class,
            Metadata.Tag::class,
            Metadata.CanonicalCollection::class,
            Metadata.CanonicalCollectionRelation::class,
            PlayState::class,
            OfflineVideo::class,
            VideoFile::class,
            Subtitle::class,
            OfflineSubtitle::class,
            
            // Collections & items
            Collection::class,
            CollectionEmbedded::class,
            ItemRelationship::class,
            
            // Purchases & products
            Purchase::class,
            PurchaseItem::class,
            Product::class,
            
            // Analytics
            AnalyticsPlatformEvent::class,
            AnalyticsVideoEvent::class
        ],
        version = DATABASE_VERSION
)
/**
 * Room applies RoomJsonConverter to entity fields whose types it cannot store in a column
 * directly.
 */
@TypeConverters(RoomJsonConverter::class)
abstract class VimeoOttDatabase : RoomDatabase() {
    // Videos & subtitles
    abstract fun videos(): VideoDao
    abstract fun metadata(): MetadataDao
    abstract fun playStates(): PlayStateDao
    abstract fun offlineVideos(): OfflineVideoDao
    abstract fun videoFiles(): VideoFileDao
    abstract fun subtitles(): SubtitleDao
    abstract fun offlineSubtitles(): OfflineSubtitleDao

    // Collections & items
    abstract fun collections(): CollectionDao
    abstract fun collectionsEmbedded(): CollectionEmbeddedDao
    abstract fun items(): ItemRelationshipDao

    // Purchases & products
    abstract fun purchases(): PurchaseDao
    /**
     * Despite the name purchaseInfos, the DAO it returns reads and writes PurchaseItem rows in the
     * purchase_info table.
     */
    abstract fun purchaseInfos(): PurchaseItemDao
    abstract fun products(): ProductDao

    // Analytics
    abstract fun analyticsPlatformEvents(): AnalyticsPlatformEventDao
    abstract fun analyticsVideoEvents(): AnalyticsVideoEventDao

    companion object {
        /**
         * Migrations to apply to VimeoOttDatabase
         */
        val migrations = arrayOf<Migration>(
                Migration_3_to_4,
                Migration_4_to_5,
                Migration_5_to_6,
                Migration_6_to_7,
                Migration_7_to_8,
                Migration_8_to_9,
                Migration_9_to_10,
                Migration_10_to_11,
                Migration_11_to_12,
                Migration_12_to_13,
                Migration_13_to_14,
                Migration_14_to_15
        )

        /**
         * List of apps whose database name is reset to the default one
         */
        private val APP_IDS_WHICH_FAILED_MIGRATION = listOf(
            "com.release.livingfaithnetwork"
        )

        /**
         * Create new instance of [VimeoOttDatabase] with applied migrations or fallback to destructive migrations
         */
        fun create(context: Context, appIdsWhichFailedMigration: List<String> = APP_IDS_WHICH_FAILED_MIGRATION): VimeoOttDatabase {
            // A null or blank stored name is treated as missing and replaced below.
            var dbName = VHXApplication.preferences.databaseName
            // For an app id found in appIdsWhichFailedMigration, the stored name is overridden on
            // every call whatever it held; for example, a stored "old.db" becomes "vimeo-ott.db".
            // Passing an empty list turns this override off.
            if (dbName.isNullOrBlank() || appIdsWhichFailedMigration.contains(Branded.appId)) {
                dbName = DEFAULT_DB_NAME
                // Writing the name back is required, because the builder below reads it from
                // preferences again rather than using dbName.
                VHXApplication.preferences.databaseName = dbName
            }

            // Room runs each registered migration in sequence; a file at version 5 goes through 5
            // to 6 and on to 14 to 15. A file with no path, such as one below version 3, is
            // recreated empty by fallbackToDestructiveMigration.
            return Room
                    .databaseBuilder(
                        context,
                        VimeoOttDatabase::class.java,
                        VHXApplication.preferences.databaseName
                    )
                    .addMigrations(*migrations)
                    .fallbackToDestructiveMigration()
                    .build()
        }
    }
}
