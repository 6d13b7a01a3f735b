/*
 * Holds the access state and purchase offers for one TVOD product, derives the button label and
 * whether the product can be bought, and writes itself to a Parcel. writeToParcel and
 * Creator.createFromParcel must keep the same field order. Both also rely on the int presence flag
 * written before each nullable BillingProduct and before the rental duration.
 */
package tv.vhx.ui.access

import android.os.Parcel
import android.os.Parcelable

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.billing.BillingProduct

data class TvodAccessInfo(
    val productId: Long,
    val hasAccess: Boolean = false,
    val buyInApp: BillingProduct? = null,
    val rentInApp: BillingProduct? = null,
    val rentDurationInDays: Long? = null,
    val loadError: Throwable? = null
) : Parcelable {
    class Creator : Parcelable.Creator<TvodAccessInfo> {
        override fun createFromParcel(parcel: Parcel): TvodAccessInfo {
            // Reads fields in writeToParcel's order. Each nullable field is preceded by a flag,
            // where 0 means absent; for example, a 0 flag for buyInApp makes the next readInt the
            // rentInApp flag.
            return TvodAccessInfo(
                productId = parcel.readLong(),
                hasAccess = parcel.readInt() != 0,
                buyInApp = if (parcel.readInt() != 0) BillingProduct.CREATOR.createFromParcel(parcel) else null,
                rentInApp = if (parcel.readInt() != 0) BillingProduct.CREATOR.createFromParcel(parcel) else null,
                rentDurationInDays = if (parcel.readInt() != 0) parcel.readLong() else null,
                loadError = parcel.readSerializable() as Throwable?
            )
        }

        override fun newArray(size: Int): Array<TvodAccessInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable lookup needs.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TvodAccessInfo> = Creator()
    }
    fun getLabel(): String {
        // Pending receipt data is checked first, then any other unsent receipt data, then a load
        // error. Only after these do the available offers pick the text, and with no offer at all
        // the TV fallback string is used.
        return VHXApplication.preferences.unsentReceiptData?.takeIf { it.isPending }?.let {
            VHXApplication.getString(R.string.subscription_tvod_purchase_pending_button)
        } ?: VHXApplication.preferences.unsentReceiptData?.let {
            VHXApplication.getString(R.string.subscription_resume_registration_button)
        } ?: if (loadError != null) {
            VHXApplication.getString(R.string.product_load_error_button)
        } else if (buyInApp != null && rentInApp != null) {
            VHXApplication.getString(R.string.product_buy_or_rent_text)
        } else if (buyInApp != null) {
            VHXApplication.res.getString(R.string.product_buy_text, buyInApp.price)
        } else if (rentInApp != null) {
            VHXApplication.res.getString(R.string.product_rent_text, rentInApp.price)
        } else {
            VHXApplication.getString(R.string.product_buy_or_rent_text_tv)
        }
    }

    /**
     * True only when there is no access, loading succeeded and at least one buy or rent offer was
     * found.
     */
    val availableToPurchase: Boolean get() = !hasAccess && loadError == null && (buyInApp != null || rentInApp != null)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(productId)
        parcel.writeInt(if (hasAccess) 1 else 0)
        parcel.apply {
            buyInApp?.let {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
            rentInApp?.let {
                writeInt(1)
                it.writeToParcel(this, 0)
            } ?: writeInt(0)
            rentDurationInDays?.let {
                writeInt(1)
                writeLong(it)
            } ?: writeInt(0)
            // writeSerializable also accepts a null loadError, and createFromParcel reads it back
            // as null.
            writeSerializable(loadError)
        }
    }

}
