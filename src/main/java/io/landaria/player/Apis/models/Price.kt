/*
 * Describes one price entry with an optional language, an amount, a currency, an old price and a
 * sale value. It is parsed by Moshi and parcelled field by field.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

class Price(
        @field:Json(name = "lang") val lang: String?,
        @field:Json(name = "amount") val amount: Double,
        @field:Json(name = "currency") val currency: String,
        @field:Json(name = "old_price") val oldPrice: Double,
        @field:Json(name = "sale") val sale: Int) : Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes: string, double, string, double, int.
     * Changing only one side shifts every later field. lang may be null, but a null currency makes
     * the !! throw.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readDouble(),
            parcel.readString()!!,
            parcel.readDouble(),
            parcel.readInt()) {
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(lang)
        parcel.writeDouble(amount)
        parcel.writeString(currency)
        parcel.writeDouble(oldPrice)
        parcel.writeInt(sale)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Price> = object : Parcelable.Creator<Price> {
            override fun createFromParcel(parcel: Parcel): Price {
                return Price(parcel)
            }

            override fun newArray(size: Int): Array<Price?> {
                return arrayOfNulls(size)
            }
        }
    }
}
