/*
 * PackageData that also carries an enabled flag. The flag is written as 1 or 0 after all
 * PackageData fields and is read back after the super constructor has consumed them. Any value
 * above 0 reads as enabled.
 */
package io.landaria.player.Datas

import android.os.Parcel
import android.os.Parcelable

class PluginData : PackageData {
    val enabled: Boolean

    constructor(parcel: Parcel) : super(parcel) {
        enabled = parcel.readInt() > 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeInt(if (enabled) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PluginData> = object : Parcelable.Creator<PluginData> {
            override fun createFromParcel(parcel: Parcel): PluginData {
                return PluginData(parcel)
            }

            override fun newArray(size: Int): Array<PluginData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
