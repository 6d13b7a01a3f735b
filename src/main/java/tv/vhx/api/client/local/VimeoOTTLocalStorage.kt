/*
 * Writes API models into the Room database and reads them back. Writers return a Storage that does
 * nothing until store() is called, so the write runs on the thread that calls store(). Readers
 * return Singles on the io scheduler. A video spans its own row, its play state and six metadata
 * tables keyed by parent_id, and getVideo reassembles them. Items are linked to a parent through
 * ItemRelationship rows carrying positions, which getItems resolves back to models.
 */
package tv.vhx.api.client.local

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.ItemRelationship
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.subtitle.Subtitle

/**
 * The app's copy of what the API answered, kept in [VimeoOttDatabase] for offline use.
 */
object VimeoOTTLocalStorage {

    /**
     * Used in raw DELETEs by withVideo; a metadata table missing from this list keeps its old rows
     * when a video is stored again.
     */
    private val METADATA_TABLES = listOf("metadata_cast", "metadata_crew", "metadata_genres", "metadata_dates", "metadata_ratings", "metadata_tags")

    /**
     * Opened by the application when it starts.
     */
    lateinit var database: VimeoOttDatabase

    /**
     * A null row becomes an IllegalStateException error through checkNotNull.
     */
    fun getProduct(productId: Long): Single<Product> =
        database.products().get(productId).map { checkNotNull(it) }.subscribeOn(Schedulers.io())

    fun withProduct(product: Product) = Storage { database.products().save(product) }

    fun withVideo(video: Video) = Storage {
        // One transaction replaces the video, its play state and its metadata together. The old
        // metadata rows are deleted before the new ones are inserted, so storing a video again
        // does not duplicate them.
        database.runInTransaction {
            database.videos().save(video)
            database.playStates().save(video.playState.copy(videoId = video.id))
            METADATA_TABLES.forEach { table ->
                database.openHelper.writableDatabase.execSQL("DELETE FROM $table WHERE parent_id = ?", arrayOf(video.id))
            }
            with(database.metadata()) {
                // Each copy gets parentId set to this video and id reset to 0, replacing the
                // values the API sent.
                save(*video.cast.map { it.copy(parentId = video.id, id = 0) }.toTypedArray())
                save(*video.crew.map { it.copy(parentId = video.id, id = 0) }.toTypedArray())
                save(*video.genres.map { it.copy(parentId = video.id, id = 0) }.toTypedArray())
                save(*video.releaseDates.map { it.copy(parentId = video.id, id = 0) }.toTypedArray())
                save(*video.ratings.map { it.copy(parentId = video.id, id = 0) }.toTypedArray())
                save(*video.tags.map { it.copy(parentId = video.id, id = 0) }.toTypedArray())
                video.canonicalCollection?.let { save(Metadata.CanonicalCollectionRelation(video.id, it)) }
            }
        }
    }

    fun withSubtitles(videoId: Long, subtitles: List<Subtitle>) = Storage {
        database.runInTransaction {
            // Deleted and reinserted in one transaction, each copy carrying this videoId.
            database.subtitles().deleteByVideo(videoId)
            database.subtitles().save(*subtitles.map { it.copy(videoId = videoId) }.toTypedArray())
        }
    }

    fun withCollection(collection: Collection) = Storage {
        database.collections().save(collection)
        collection.embedded?.let { database.collectionsEmbedded().save(it.copy(collectionId = collection.id, trailerId = collection.trailerIdOrZero)) }
    }

    /**
     * Stores a page of a parent's items at their [positions] in the parent.
     */
    fun withItems(parentId: Long, positions: List<Int>, items: List<Item>) = Storage {
        // Videos go through withVideo so their metadata is stored too, nested inside this
        // transaction.
        database.runInTransaction {
            items.forEachIndexed { index, item ->
                when (item) {
                    is Video -> withVideo(item).store()
                    is Collection -> database.collections().save(item)
                    is Purchase -> database.purchases().save(item)
                }
                // simpleName is the type tag getItems matches on, so renaming a model class stops
                // old rows from resolving; positions needs one entry per item.
                database.items().save(ItemRelationship(parentId, item.id, item.javaClass.simpleName, positions[index]))
            }
        }
    }

    /**
     * The stored items of a parent, in their order.
     */
    fun getItems(parentId: Long): Single<List<Item>> = Single.fromCallable {
        // Each lookup blocks inside fromCallable. A missing row falls back to an empty model with
        // id 0, which takeIf makes null and mapNotNull drops. Any tag other than Video or
        // Collection is read as a purchase.
        database.items().getForParent(parentId).mapNotNull { relation ->
            when (relation.itemType) {
                Video::class.java.simpleName -> getVideo(relation.itemId).onErrorReturn { Video() }.blockingGet().takeIf { it.id != 0L }
                Collection::class.java.simpleName -> database.collections().get(relation.itemId).onErrorReturn { Collection() }.blockingGet().takeIf { it.id != 0L }
                else -> database.purchases().get(relation.itemId).onErrorReturn { Purchase() }.blockingGet().takeIf { it.id != 0L }
            }
        }
    }.subscribeOn(Schedulers.io())

    fun getVideo(videoId: Long): Single<Video> = database.videos().get(videoId).map { video ->
        video.apply {
            with(database.metadata()) {
                cast = getCastMembers(videoId)
                crew = getCrewMembers(videoId)
                genres = getGenres(videoId)
                releaseDates = getReleaseDates(videoId)
                ratings = getRatings(videoId)
                tags = getTags(videoId)
            }
            // With no stored play state, the video keeps the one it was loaded with.
            playState = database.playStates().get(videoId).onErrorReturnItem(playState).blockingGet()
        }
    }.subscribeOn(Schedulers.io())

    fun withPurchases(purchases: List<Purchase>) = Storage { database.purchases().save(*purchases.toTypedArray()) }

    fun withPurchaseItems(purchaseId: Long, items: List<Item>) = Storage {
        database.purchaseInfos().saveItems(*items.map { PurchaseItem(purchaseId, it.id) }.toTypedArray())
    }

    class Storage internal constructor(private val write: () -> Unit) {
        fun store() = write()
    }
}
