package tv.vhx.api.client

import android.util.LongSparseArray

internal class ApiClientCache<T> {
    /**
     * The initial capacity matches the hard limit.
     */
    private val apiCache = LongSparseArray<T>(CACHE_SIZE)

    /**
     * Retrieves a item with a given entity ID from the cache if it exists there or by calling
     * [init] if it does not.
     *
     * @param id The entity ID.
     * @param init The default block where it must be implemented how to create a new [T]
     * if the item is not already in cache.
     * @return New or existing client with that ID.
     */
    fun get(id: Long, init: () -> T): T {
        // A stored null counts as a miss, so init runs again for that id.
        apiCache[id]?.run { return this }
        return init().also { apiClient ->
            putApiClient(id, apiClient)
        }
    }

    /**
     * Puts an item in the cache. It will remove one as well if the [CACHE_SIZE] limit has been
     * reached.
     *
     * @param id New item Id.
     * @param apiClient New item that should be added to the cache.
     * @return The newly added item.
     */
    private fun putApiClient(id: Long, apiClient: T): T {
        // Check that we do not reach cache hard limit of CACHE_SIZE
        if (apiCache.size() == CACHE_SIZE) {
            // LongSparseArray keeps keys sorted, so this evicts the smallest id, not the oldest
            // entry. With ids 5 to 14 cached, adding 20 evicts 5.
            apiCache.removeAt(0)
        }
        apiCache.put(id, apiClient)
        return apiClient
    }

    companion object {
        const val CACHE_SIZE = 10
    }
}
