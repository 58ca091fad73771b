/*
 * Pairs an integer source with a list of image URLs, parsed by Moshi and parcelled as an int
 * followed by a string list. The parcel constructor must read them in that same order.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

class CoverSource(
        @field:Json(name = "source") val source: Int,
        @field:Json(name = "img") val imageUrls: List<String>) : Parcelable{

    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.createStringArrayList()!!) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(source)
        parcel.writeStringList(imageUrls)
    }

    companion object CREATOR : Parcelable.Creator<CoverSource> {
        override fun createFromParcel(parcel: Parcel): CoverSource {
            return CoverSource(parcel)
        }

        override fun newArray(size: Int): Array<CoverSource?> {
            return arrayOfNulls(size)
        }
    }
}
