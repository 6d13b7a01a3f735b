/*
 * Searches videos by up to four optional metadata filters (cast, crew, genre, tag), one page per
 * call, by handing them with the page number to productApiClient.searchForVideos. The filters are
 * the object's only state, so they are what gets written to a Parcel, and the Parcel constructor
 * rebuilds an equal source by reading them back.
 */
package tv.vhx.tv.data

import android.os.Parcel
import android.os.Parcelable

import io.reactivex.Single

import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item
import tv.vhx.util.download.manager.productApiClient

class MetadataSearchVideoDataSource(val cast: String?,
                                    val crew: String?,
                                    val genre: String?,
                                    val tag: String?) : PagedDataSource() {

    companion object CREATOR : Parcelable.Creator<MetadataSearchVideoDataSource> {
        override fun createFromParcel(parcel: Parcel): MetadataSearchVideoDataSource {
            return MetadataSearchVideoDataSource(parcel)
        }

        override fun newArray(size: Int): Array<MetadataSearchVideoDataSource?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads the four strings in the same order writeToParcel writes them (cast, crew, genre, tag);
     * changing the order on either side alone would shift values into the wrong filters.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun invoke(page: Int): Single<ItemListPage<Item>> {
        return productApiClient.searchForVideos(cast, crew, genre, tag, page)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cast)
        parcel.writeString(crew)
        parcel.writeString(genre)
        parcel.writeString(tag)
    }

    override fun describeContents(): Int {
        return 0
    }

}
