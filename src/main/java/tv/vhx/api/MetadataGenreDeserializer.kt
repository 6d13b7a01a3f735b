/*
 * Builds a Metadata.Genre from a JSON object's "name" and "keyword" strings, leaving either one
 * null when absent.
 */
package tv.vhx.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

import tv.vhx.api.models.video.Metadata

class MetadataGenreDeserializer : JsonDeserializer<Metadata.Genre> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Metadata.Genre {
        return try {
            val baseMetadata = json?.asJsonObject

            val name = baseMetadata?.get("name")?.asString
            val keyword = baseMetadata?.get("keyword")?.asString

            Metadata.Genre(
                name = name,
                keyword = keyword
            )
        } catch (e: Exception) {
            // Any failure, such as json not being an object or a field not being a primitive,
            // yields a default Genre instead of an exception.
            Metadata.Genre()
        }
    }
}
