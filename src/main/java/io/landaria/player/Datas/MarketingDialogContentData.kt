/*
 * Holds one language's version of a marketing dialog's text, image and button, built from a JSON
 * object plus the language key it was stored under. It can also be rebuilt from a Parcel, so
 * Android components can pass it between each other. The JSON constructor and the Parcel
 * constructor fill the same six fields. writeToParcel must write them in exactly the order the
 * Parcel constructor reads them back.
 */
package io.landaria.player.Datas

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

class MarketingDialogContentData : Parcelable {
    val lang: String
    val title: String
    val img: String
    val text: String
    val buttonText: String
    val buttonUrl: String

    /**
     * title, img, text and button_text are required, and getString throws JSONException if one is
     * missing, which aborts the whole MarketingDialogData parse. button_url is optional and
     * becomes an empty string when absent.
     */
    constructor(o: JSONObject, lang: String) {
        this.lang = lang
        title = o.getString("title")
        img = o.getString("img")
        text = o.getString("text")
        buttonText = o.getString("button_text")
        buttonUrl = o.optString("button_url")
    }

    /** The dialog text and the button's link, under the names the dialog screen reads. */
    val description get() = text
    val link get() = buttonUrl

    override fun toString(): String {
        return "MarketingDialogContentData{" +
                "lang='" + lang + '\''.toString() +
                ", title='" + title + '\''.toString() +
                ", img='" + img + '\''.toString() +
                ", text='" + text + '\''.toString() +
                ", button_text='" + buttonText + '\''.toString() +
                ", button_url='" + buttonUrl + '\''.toString() +
                "}"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel values are read back by position, so the six strings must stay in the same order as
     * the Parcel constructor; adding a field means changing both in step.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(lang)
        dest.writeString(title)
        dest.writeString(img)
        dest.writeString(text)
        dest.writeString(buttonText)
        dest.writeString(buttonUrl)
    }

    protected constructor(`in`: Parcel) {
        lang = `in`.readString()
        title = `in`.readString()
        img = `in`.readString()
        text = `in`.readString()
        buttonText = `in`.readString()
        buttonUrl = `in`.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MarketingDialogContentData> = object : Parcelable.Creator<MarketingDialogContentData> {
            override fun createFromParcel(parcel: Parcel): MarketingDialogContentData {
                return MarketingDialogContentData(parcel)
            }

            override fun newArray(size: Int): Array<MarketingDialogContentData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
