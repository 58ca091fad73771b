/*
 * Holds a title with its cover sources, read from JSON by Moshi field names and passed between
 * components as a Parcelable. The parcel constructor reads the title, then the list, in the order
 * writeToParcel writes them.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json

class CoverGroup(
        @field:Json(name = "title") val title: String,
        @field:Json(name = "cover") val coverSources: List<CoverSource>) : Parcelable {


    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.createTypedArrayList(CoverSource.CREATOR)!!) {
    }

    /**
     * True only when the title is non-empty and at least one source has an image URL; an empty
     * source list gives false.
     */
    val isValid: Boolean
        get() = coverSources.any { it.imageUrls.isNotEmpty() } && title.isNotEmpty()


    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeTypedList(coverSources)
    }

    companion object CREATOR : Parcelable.Creator<CoverGroup> {
        override fun createFromParcel(parcel: Parcel): CoverGroup {
            return CoverGroup(parcel)
        }

        override fun newArray(size: Int): Array<CoverGroup?> {
            return arrayOfNulls(size)
        }
    }
}
