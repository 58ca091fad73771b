/*
 * Parcelable description of a package: name, display name, availability and icon URL travel
 * through the Parcel in a fixed order, while the icon Drawable exists only in memory. Identity is
 * the package name alone, because equals and hashCode ignore every other field. Subclasses extend
 * the parcel by writing after super.writeToParcel and reading after the super constructor.
 */
package io.landaria.player.Datas

import android.graphics.drawable.Drawable
import android.os.Parcel
import android.os.Parcelable

open class PackageData : Parcelable {

    val packageName: String?
    val displayName: String
    val availability: Availability?
    var iconUrl: String?
    var icon: Drawable? = null


    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side requires
     * the same change on the other.
     */
    constructor(parcel: Parcel) {
        this.packageName = parcel.readString()
        // A null display name in the parcel throws here through !!.
        this.displayName = parcel.readString()!!
        val ordinal = parcel.readInt()
        // -1 means no availability, and any other value indexes the enum, so 2 reads as Installed.
        // Reordering the constants changes how values are read.
        this.availability = if (ordinal == -1) null else Availability.values()[ordinal]
        this.iconUrl = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact-class check means a PackageData never equals a PluginData, even when both have
        // the same package name.
        if (other == null || javaClass != other.javaClass) return false

        val packageData = other as PackageData?

        return packageName == packageData!!.packageName
    }

    override fun hashCode(): Int {
        return packageName?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "PackageData{" +
                "playerUnlocker='" + packageName + '\''.toString() +
                ", displayName='" + displayName + '\''.toString() +
                ", availability=" + availability +
                ", icon=" + icon +
                "}"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(packageName)
        dest.writeString(displayName)
        dest.writeInt(if (availability == null) -1 else availability.ordinal)
        dest.writeString(iconUrl)
    }

    enum class Availability {
        Missed,
        ShouldUpdate,
        Installed
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PackageData> = object : Parcelable.Creator<PackageData> {
            override fun createFromParcel(parcel: Parcel): PackageData {
                return PackageData(parcel)
            }

            override fun newArray(size: Int): Array<PackageData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
