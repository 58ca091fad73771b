/*
 * Models one store entry parsed from JSON, with its package names, media, prices and texts, and
 * carries it between components as a Parcelable. The entry's state in the app lives in secure
 * preferences, under keys made of the entry id plus a suffix. clearPreferences resets those
 * records and isPurchased reads one of them. Equality and hashing use only the id, so two entries
 * with the same id count as one in sets and maps.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.currentVersionCode
import io.landaria.player.Apis.extractThemeUrl
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.R
import io.landaria.player.Utils.PackageUtils
import java.io.File
import java.util.Collections

class StoreEntryData(
        @field:Json(name = "name") val name: String,
        @field:Json(name = "id") val id: String,
        @field:Json(name = "package_names") val packageNames: List<String>,
        @field:Json(name = "category_id") val categoryId: String,
        @field:Json(name = "icon") val iconUrl: String,
        @field:Json(name = "badge_id") val badgeId: String?,
        @field:Json(name = "screenshots") val screenshots: LocalizedScreenshots,
        @field:Json(name = "promo") val promo: LocalizedUrl,
        @field:Json(name = "type") val type: String,
        @field:Json(name = "in_app_id") val inAppId: String?,
        @field:Json(name = "prices_from_site") val pricesFromSite: List<Price>,
        @field:Json(name = "short_description") val shortDescription: String?,
        @field:Json(name = "full_description") val fullDescription: String?,
        @field:Json(name = "download_url") val downloadUrl: String?,
        @field:Json(name = "sale_in_app") val saleInApp: List<Price>  // разные цены для разных языков
) : Parcelable {

    /**
     * Mirrors the writeToParcel order exactly. Required fields use !!, so a null read for one of
     * them throws. Either price list read back as null becomes an empty list.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.createStringArrayList()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readParcelable<LocalizedScreenshots>(LocalizedScreenshots::class.java.classLoader)!!,
            parcel.readParcelable<LocalizedUrl>(LocalizedUrl::class.java.classLoader)!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.createTypedArrayList(Price.CREATOR) ?: Collections.emptyList(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.createTypedArrayList(Price.CREATOR) ?: Collections.emptyList())

    /**
     * Sets the purchase and checked records to "no" instead of removing them, and removes the data
     * and signature records.
     */
    fun clearPreferences() {
        securePreferences().putString(id + AbsMainActivity.keySuffix, "no")
        securePreferences().putString(id + checkedSuffix, "no")
        securePreferences().remove(id + dataSuffix)
        securePreferences().remove(id + signatureSuffix)
    }

    /**
     * Entries are equal when both are StoreEntryData with the same id, whatever their other
     * fields; hashCode hashes the same id to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as StoreEntryData
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(id)
        parcel.writeStringList(packageNames)
        parcel.writeString(categoryId)
        parcel.writeString(iconUrl)
        parcel.writeString(badgeId)
        parcel.writeParcelable(screenshots, flags)
        parcel.writeParcelable(promo, flags)
        parcel.writeString(type)
        parcel.writeString(inAppId)
        parcel.writeTypedList(pricesFromSite)
        parcel.writeString(shortDescription)
        parcel.writeString(fullDescription)
        parcel.writeString(downloadUrl)
        parcel.writeTypedList(saleInApp)
    }

    val dataFile: File
        get() = getThemeFile(id)

    /**
     * Only the id "classic" maps to OldTheme; every other id gets MainTheme.
     */
    val themeRes: Int
        get() = if (id == "classic") R.style.OldTheme else R.style.MainTheme

    /**
     * Replaces everything before the first dot of the first package name with "ru", so
     * "com.example.theme" gives "ru.example.theme". An empty packageNames list makes the [0]
     * lookup throw. A name without a dot gives indexOf -1, and substring then throws.
     */
    val ruPackage: String
        get() {
            val temp = packageNames[0]
            return "ru" + temp.substring(temp.indexOf('.'))
        }

    /**
     * Entries without packages compare their style resource with the app's theme id. Other entries
     * need their last package name to equal the stored "cur_theme_package_1" value, so a missing
     * value gives false.
     */
    val isCurrentTheme: Boolean
        get() = if (packageNames.isEmpty()) {
            themeRes == App.instance.themeId
        } else {
            packageNames.last() == App.preferences.getString("cur_theme_package_1", null)
        }

    /**
     * Purchased only when the stored value is exactly "ok"; any other value, including the "no"
     * set by clearPreferences, reads as false.
     */
    val isPurchased: Boolean
        get() {
            val prefix = id
            val payload = securePreferences().getString(prefix + AbsMainActivity.keySuffix)
            return "ok" == payload
        }

    companion object {
        /**
         * Suffixes of this entry's records in the secure preferences, after its id (the purchase
         * status is AbsMainActivity.keySuffix, the bound key AbsMainActivity.bindSuffix).
         */
        const val checkedSuffix = "_checked"
        const val codeSuffix = "_code"
        const val accountSuffix = "_account"
        const val dataSuffix = "_data"
        const val signatureSuffix = "_signature"

        @JvmField val CREATOR: Parcelable.Creator<StoreEntryData> = object : Parcelable.Creator<StoreEntryData> {
            override fun createFromParcel(parcel: Parcel): StoreEntryData {
                return StoreEntryData(parcel)
            }

            override fun newArray(size: Int): Array<StoreEntryData?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Finds this theme's URL in the JSON for the current version code, then returns the build
         * number parsed from that URL's name.
         */
        fun getThemeBuildVersionFromJson(json: String, themeId: String): Int {
            val url = json.extractThemeUrl(themeId, currentVersionCode())
            AppLogger.warn("getThemeBuildVersionFromJson url = $url, number = ${url.getThemeBuildVersionFromName()}")
            return url.getThemeBuildVersionFromName()
        }

        /**
         * An entry with no packages counts as installed. Otherwise any one installed package, or
         * an existing theme file for themeId, is enough.
         */
        fun isThemeInstalled(packageNames: List<String>, themeId: String): Boolean {
            if (packageNames.isEmpty()) return true

            val isInstalled = packageNames.any { PackageUtils.isInstalled(App.instance, it) }
            return isInstalled || getThemeFile(themeId).exists()
        }
    }
}
