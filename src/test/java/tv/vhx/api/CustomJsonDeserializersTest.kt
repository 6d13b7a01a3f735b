/*
 * Checks the custom Gson deserialization that RestClient.baseGsonBuilder registers. HAL pages have
 * their _embedded arrays turned into ItemListPage items whose class follows each item's type
 * field. Collections with no id take one from their links. Pages declared with a wildcard type
 * still fill their items, and genres are parsed from name and keyword. No Android runtime is
 * involved, so this runs as a plain JUnit test.
 */
package tv.vhx.api

import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video

class CustomJsonDeserializersTest {

    /**
     * Built from the same builder the REST client uses, so the adapters under test are the ones
     * the app parses responses with.
     */
    private val gson = RestClient.baseGsonBuilder.create()

    /**
     * An anonymous TypeToken subclass keeps ItemListPage<Item> with its type argument at runtime;
     * a plain class literal would lose it to erasure.
     */
    private fun page(json: String): ItemListPage<Item> =
        gson.fromJson(json, object : TypeToken<ItemListPage<Item>>() {}.type)

    @Test
    fun halPageBecomesTypedItems() {
        val page = page(
            """{"count": 4, "total": 9,
                "_links": {"self": {"href": "/browse?page=1"}, "next": {"href": "/browse?page=2"}},
                "_embedded": {"items": [
                    {"type": "video", "id": 7, "name": "Pilot", "created_at": "2020-01-02T03:04:05Z"},
                    {"type": "file", "id": 8, "name": "Script"},
                    {"type": "product", "id": 9, "title": "Rental"},
                    {"type": "series", "id": 10, "name": "Show"}
                ]}}"""
        )

        assertEquals(4, page.count)
        assertEquals(9, page.total)
        assertEquals("/browse?page=2", page.links?.next?.href)
        // Each type string maps to its own model: video to Video, file to ExtraFile, product to
        // Purchase and series to Collection, kept in array order.
        assertEquals(listOf(Video::class, ExtraFile::class, Purchase::class, Collection::class), page.items.map { it::class })
        assertEquals(listOf(7L, 8L, 9L, 10L), page.items.map { it.id })
        // The product item has only a title, yet its name reads Rental, so a Purchase's name is
        // taken from its title.
        assertEquals("Rental", page.items[2].name)
        // created_at 2020-01-02T03:04:05Z is read as UTC: 1577836800 s at the start of 2020, plus
        // one day and 3 h 4 min 5 s, gives 1577934245 s, or 1577934245000 ms.
        assertEquals(1577934245000L, page.items[0].createdAt?.time)
    }

    @Test
    fun collectionWithoutIdTakesItFromItsLinksAndUntypedItemIsACollection() {
        val page = page(
            """{"count": 3, "total": 3, "_embedded": {"collections": [
                    {"name": "Featured", "_links": {"self": {"href": "https://api.vhx.tv/collections/12/items"}}},
                    {"name": "Seasons", "_links": {"self": {"href": ""}, "items": {"href": "https://api.vhx.tv/collections/34"}}},
                    {"name": "Nowhere", "_links": {"self": {"href": "https://api.vhx.tv/browse/row"}}}
                ]}}"""
        )

        val collections = page.items.map { it as Collection }
        // Featured's self link ends in /collections/12/items, and 12 becomes its id.
        assertEquals(12L, collections[0].id)
        // With an empty self href, the items link /collections/34 supplies the id instead.
        assertEquals(34L, collections[1].id)
        // A link with no collection number still yields an id, and the test requires that id to be
        // negative.
        assertTrue("an id made from the link is negative", collections[2].id < 0)
    }

    @Test
    fun pageOfAWildcardTypeKeepsItsItems() {
        // The out projection makes the requested type a wildcard; the items under _embedded.videos
        // must still be read.
        val page: ItemListPage<out Item> = gson.fromJson(
            """{"count": 1, "total": 1, "_embedded": {"videos": [{"type": "video", "id": 7}]}}""",
            object : TypeToken<ItemListPage<out Item>>() {}.type
        )
        assertEquals(listOf(7L), page.items.map { it.id })
    }

    @Test
    fun genreIsReadByNameAndKeyword() {
        assertEquals(Metadata.Genre("Drama", "drama"), gson.fromJson("""{"name": "Drama", "keyword": "drama"}""", Metadata.Genre::class.java))
        // A name that is an array instead of a string yields a default Genre rather than an
        // exception.
        assertEquals(Metadata.Genre(), gson.fromJson("""{"name": ["not", "a", "string"]}""", Metadata.Genre::class.java))
    }
}
