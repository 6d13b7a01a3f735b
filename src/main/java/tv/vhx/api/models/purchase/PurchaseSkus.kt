/*
 * Gson-mapped product record holding a name and optional purchase and rental SKU strings, made
 * Parcelable by hand. writeToParcel and Creator.createFromParcel must stay in step: an id presence
 * flag, the id when present, then name, purchaseSku and rentalSku in that order.
 */
package tv.vhx.api.models.purchase

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class PurchaseSkus(
    @SerializedName("id")
    val id: Long? = null,

    @SerializedName("name")
    val name: String? = null,

    @SerializedName("purchase_sku")
    val purchaseSku: String? = null,

    @SerializedName("rental_sku")
    val rentalSku: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        // Presence flag written ahead of the nullable id
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeLong(id)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(this.name)
        parcel.writeString(this.purchaseSku)
        parcel.writeString(this.rentalSku)
    }

    class Creator : Parcelable.Creator<PurchaseSkus> {
        override fun createFromParcel(parcel: Parcel): 
        PurchaseSkus {
            return PurchaseSkus(
                if (parcel.readInt() != 0) {
                    parcel.readLong()
                } else {
                    null
                },
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PurchaseSkus?> {
            return  arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseSkus> = Creator()
    }
}
