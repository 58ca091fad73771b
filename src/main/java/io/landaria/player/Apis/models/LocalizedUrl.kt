/*
 * Wraps a URL format template with an optional list of language codes. It is the parent of
 * LocalizedScreenshots, whose parcel layout continues after the url and langs written here. A null
 * langs list is written as null and read back as null.
 */
package io.landaria.player.Apis.models

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.Json
import io.marketing.dialogs.DialogUtils

open class LocalizedUrl(
        @field:Json(name = "url") val url: String,
        @field:Json(name = "langs") val langs: List<String>?
) : Parcelable {

    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.createStringArrayList()) {
    }

    /**
     * Puts the language that DialogUtils.chooseLanguage picks from the player language and langs
     * (or supportedLanguages when langs is null) into the template's first placeholder.
     */
    fun formatUrl(playerLang: String): String {
        return String.format(url, DialogUtils.chooseLanguage(playerLang, langs ?: supportedLanguages))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(url)
        parcel.writeStringList(langs)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<LocalizedUrl> = object : Parcelable.Creator<LocalizedUrl> {
            override fun createFromParcel(parcel: Parcel): LocalizedUrl {
                return LocalizedUrl(parcel)
            }

            override fun newArray(size: Int): Array<LocalizedUrl?> {
                return arrayOfNulls(size)
            }
        }
    }
}
