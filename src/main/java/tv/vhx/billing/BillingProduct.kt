package tv.vhx.billing

import android.os.Parcel
import android.os.Parcelable

/**
 * A product of the store (a subscription or an in-app purchase): its SKU, its price as the store
 * shows it, and the price's currency.
 */
data class BillingProduct(
    val id: String,
    val price: String,
    val currencyCode: String?
) : Parcelable {
    class Creator : Parcelable.Creator<BillingProduct> {
        override fun createFromParcel(parcel: Parcel): BillingProduct {
            return BillingProduct(
                id = parcel.readString() ?: "",
                price = parcel.readString() ?: "",
                currencyCode = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<BillingProduct?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BillingProduct> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(price)
        parcel.writeString(currencyCode)
    }
}
