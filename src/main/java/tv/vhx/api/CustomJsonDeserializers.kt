/*
 * Turns a paged JSON list response into an ItemListPage by reading count, total and links, then
 * finding the first array in the top level or in "_embedded" and converting each entry into an
 * Item. When the requested element type is a supported class, each entry's "type" field picks the
 * model class. Entries that fall through to Collection get an id recovered from their link URLs
 * when the JSON gave none. For other element types, the class is loaded by reflection from the
 * generic argument's name. All parsing goes through one shared Gson built from
 * RestClient.baseGsonBuilder, not through the passed context.
 */
package tv.vhx.api

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type
import java.util.regex.Pattern

import kotlin.math.abs

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.ListLinks
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video

abstract class CustomJsonDeserializers {

    /**
     * The generic argument of the requested Type decides how entries are parsed.
     */
    class ItemListPageDeserializer : JsonDeserializer<ItemListPage<out Item>> {

        override fun deserialize(
            jsonElement: JsonElement,
            type: Type,
            jsonDeserializationContext: JsonDeserializationContext
        ): ItemListPage<out Item> {
            var jsonObject = jsonElement.asJsonObject
            val itemListPage = ItemListPage<Item>()

            if (jsonObject.has("count")) {
                itemListPage.count = jsonObject.get("count").asInt
            }

            if (jsonObject.has("total")) {
                itemListPage.total = jsonObject.get("total").asInt
            }

            if (jsonObject.has("_links")) {
                itemListPage.links = gson.fromJson<ListLinks>(jsonObject.get("_links"), ListLinks::class.java)
            }

            // count only sets the initial capacity, so the final list holds however many entries
            // parse, which can differ from count.
            val items = ArrayList<Item>(itemListPage.count)
            // Matches "collections/" followed by digits, e.g. "collections/42" inside
            // ".../collections/42/items".
            val collectionPathPattern = Pattern.compile("collections/" + "[0-9]+")

            // 64-bit string hash used as a fallback id.
            fun String.longHashCode(): Long {
                // Starts at 7 and folds in each char as hash * 31 + code, so "ab" gives (7 * 31 +
                // 97) * 31 + 98 = 9832; long strings wrap around silently.
                var hash = 7L
                for (i in indices) {
                    hash = hash * 31 + get(i).code
                }
                return hash
            }

            // When "_embedded" exists it replaces the root, so the array search below only looks
            // inside it; count, total and links were already read from the root.
            if (jsonObject.has("_embedded")) {
                val subObject = jsonObject.get("_embedded").asJsonObject
                if (subObject != null) {
                    jsonObject = subObject
                }
            }

            // Only the first array-valued field is used, because the break after the inner loop
            // ends the search; if no array exists, items stays empty.
            for ((key, value) in jsonObject.entrySet()) {
                if (!value.isJsonArray) {
                    continue
                }

                val jsonArray = value.asJsonArray
                // Turns a type string like "tv.vhx.api.models.ItemListPage<? extends
                // tv.vhx.api.models.video.Video>" into "tv.vhx.api.models.video.Video" by keeping
                // the bracketed text and dropping the wildcard prefix.
                val className = type.toString().replace("[^<]*<([^>]+)>".toRegex(), "$1").removePrefix("? extends ")
                val isSupportedClass = supportedClasses
                    .map { it.name }
                    .contains(className)

                for (i in 0 until jsonArray.size()) {
                    val element = jsonArray.get(i)
                    // A non-object entry throws here and aborts the whole deserialization.
                    val item = element.asJsonObject

                    if (isSupportedClass) {
                        val parsedItem: Item
                        // A missing "type" gives null and, like any unlisted value, falls into the
                        // Collection branch.
                        when (item.getOrNull("type")?.asString) {
                            "file" -> parsedItem = gson.fromJson<ExtraFile>(item, ExtraFile::class.java)
                            "product" -> parsedItem = gson.fromJson<Purchase>(item, Purchase::class.java)
                            "video" -> parsedItem = gson.fromJson<Video>(item, Video::class.java)
                            else -> {
                                val collection = gson.fromJson<Collection>(item, Collection::class.java)

                                // An id of zero is treated as absent.
                                if (collection.id == 0L) {
                                    // Attempt to parse an id.
                                    var url: String? = collection.links.self?.href?.takeIf { it.isNotEmpty() }

                                    // The self link is preferred, and the items link is the
                                    // fallback.
                                    if (url == null) {
                                        url = collection.links.items?.href?.takeIf { it.isNotEmpty() }
                                    }

                                    val matcher = url?.let { collectionPathPattern.matcher(it) }
                                    val id: Long
                                    if (matcher != null && matcher.find()) {
                                        // "collections/42" becomes 42.
                                        id = matcher.group().replace("collections/", "").toLong()
                                    } else {
                                        // With no numeric path, the id comes from the URL hash, or
                                        // from the collection's hashCode if neither link is set,
                                        // and is then forced to zero or below.
                                        id = -abs(url?.longHashCode() ?: collection.hashCode().toLong())
                                    }

                                    collection.id = id
                                }

                                parsedItem = collection
                            }
                        }
                        items.add(parsedItem)
                    } else {
                        try {
                            // On this path a failed class load or parse is printed and the entry
                            // skipped, so the page can hold fewer items.
                            val itemClass = Class.forName(className)
                            items.add(gson.fromJson(item, itemClass) as Item)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }

                break
            }

            itemListPage.items = items

            return itemListPage
        }

        companion object {
            /**
             * Compared by class name against the extracted generic argument, so only these exact
             * classes get the "type"-based dispatch.
             */
            private val supportedClasses = setOf(Collection::class.java, Video::class.java, Product::class.java, Item::class.java)
        }

    }

    companion object {
        /**
         * Created once when the companion initializes, and shared by every parse in this holder.
         */
        private val gson = RestClient.baseGsonBuilder.create()

        private fun JsonObject.getOrNull(name: String): JsonElement? {
            if (has(name)) {
                return get(name)
            }

            return null
        }
    }

}
