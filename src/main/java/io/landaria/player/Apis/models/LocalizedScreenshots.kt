/*
 * Extends a localized URL template with a screenshot count and an optional small-image template,
 * and expands them into numbered URLs for the chosen language. Parcelling appends size and
 * smallUrl after the parent's url and langs, and the parcel constructor reads all four in that
 * order.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import io.marketing.dialogs.DialogUtils

class LocalizedScreenshots(
        url: String,
        langs: List<String>?,
        @field:Json(name = "size") private val size: Int,
        @field:Json(name = "small_url") private val smallUrl: String?) : LocalizedUrl(url, langs) {

    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.createStringArrayList(),
            parcel.readInt(),
            parcel.readString()) {
    }

    /**
     * Formats the template once for each index 1..size, with the chosen language as the first
     * argument and the index as the second. Size 3 gives three URLs for indices 1, 2 and 3, and
     * size 0 gives an empty list. When langs is null, the language is chosen from
     * supportedLanguages.
     */
    fun buildUrls(playerLang: String): List<String> {
        return (1..size).map {
            String.format(url, DialogUtils.chooseLanguage(playerLang, langs ?: supportedLanguages), it)
        }
    }

    /**
     * Falls back to the full-size URLs when no small template was given.
     */
    fun buildSmallUrls(playerLang: String): List<String> {
        if (smallUrl == null) {
            return buildUrls(playerLang)
        }

        return (1..size).map {
            String.format(smallUrl, DialogUtils.chooseLanguage(playerLang, langs ?: supportedLanguages), it)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeInt(size)
        parcel.writeString(smallUrl)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<LocalizedScreenshots> = object : Parcelable.Creator<LocalizedScreenshots> {
            override fun createFromParcel(parcel: Parcel): LocalizedScreenshots {
                return LocalizedScreenshots(parcel)
            }

            override fun newArray(size: Int): Array<LocalizedScreenshots?> {
                return arrayOfNulls(size)
            }
        }
    }
}
