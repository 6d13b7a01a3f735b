package tv.vhx.api

import com.google.gson.GsonBuilder
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.video.Metadata

object RestClient {

    private const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssX"

    val baseGsonBuilder: GsonBuilder
        get() = GsonBuilder()
            .setDateFormat(DATE_FORMAT)
            .registerTypeAdapter(ItemListPage::class.java, CustomJsonDeserializers.ItemListPageDeserializer())
            .registerTypeAdapter(Metadata.Genre::class.java, MetadataGenreDeserializer())
}
