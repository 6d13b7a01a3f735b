/*
 * Reads and writes per-purchase access flags in the application preferences, and runs purchase
 * calls through PurchaseApiClient. getPurchasesCollection turns the purchases response into a
 * CollectionWithItems under a fixed negative id, so it can be handled like other collections.
 * deleteExpiredPurchases does all its work in one blocking action on the io scheduler, in this
 * order: it fetches expired purchases, loads each one's items, removes the download files of the
 * items found in offline storage, and then deletes each purchase.
 */
package tv.vhx.tvod

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.extension.debugLog
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi

object PurchaseManager {

    const val PURCHASE_COLLECTION_FAKE_ID = -3L

    fun hasAccess(purchaseId: Long): Boolean = VHXApplication.preferences.getPurchaseAccess(purchaseId)

    fun getPurchasesCollection(): Single<CollectionWithItems> {
        return PurchaseApiClient.getPurchases().map {
            // Both the video and special counts take the server total, while the page count is
            // only the number of items in this response.
            CollectionWithItems(
                Collection(
                    id = PURCHASE_COLLECTION_FAKE_ID,
                    title = VHXApplication.getString(R.string.library_tabs_purchases_title_text),
                    numberOfVideos = it.total,
                    numberOfSpecials = it.total,
                ),
                ItemListPage(
                    count = it.items.size,
                    total = it.total,
                    items = it.items
                )
            )
        }
    }

    fun setHasAccessFor(purchase: Purchase, hasAccess: Boolean) {

        setHasAccessFor(purchase.id, hasAccess)
    }

    fun setHasAccessFor(purchaseId: Long, hasAccess: Boolean) {

        VHXApplication.preferences.setPurchaseAccess(purchaseId, hasAccess)
    }

    fun hasPurchases() = VHXApplication.preferences.hasPurchases()

    fun purchasesCount() = VHXApplication.preferences.purchasesCount()

    /**
     * Any failing blocking call, other than the offline lookups, throws out of the action and
     * fails the Completable.
     */
    fun deleteExpiredPurchases(): Completable {
        return Completable.fromAction {
            val expiredPurchases = PurchaseApiClient.getExpiredPurchases().blockingGet()

            debugLog("${expiredPurchases.size} Expired Purchases found")

            // Returning here skips all per-purchase lookups when nothing has expired.
            if(expiredPurchases.isEmpty()) return@fromAction

            val purchaseItems = expiredPurchases.map {
                PurchaseApiClient.getPurchaseInfos(it.id).blockingGet()
            }

            debugLog("${purchaseItems.size} Expired Purchase items found")

            // Delete Video files for each item
            purchaseItems.flatten().map {
                // A lookup that throws counts as no offline record and yields null, so only items
                // found in offline storage lose their files.
                try {
                    offlineContentApi.get(it.itemId).blockingGet()
                } catch (_: Exception) { null }
            }.mapNotNull {
                it
            }.forEach {
                debugLog("Deleting OfflineVideo: " + it.id)
                DLManager.removeDownloadFiles(it)
            }

            // Delete associated Purchases
            expiredPurchases.forEach {
                debugLog("Deleting Purchase: " + it.id)
                // blockingAwait rethrows a failed delete, which ends the loop, so later purchases
                // are not deleted in that run.
                PurchaseApiClient.deletePurchase(it.id).blockingAwait()
            }
        }.subscribeOn(Schedulers.io())
    }
}
