/*
 * Holds one language's title, image, text and button for a marketing dialog, built from a JSON
 * object plus its language code or rebuilt from a Parcel. writeToParcel and the Parcel constructor
 * must keep the same field order, because CREATOR relies on it to restore an instance.
 */
package io.marketing.dialogs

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
     * getString throws JSONException when title, img, text or button_text is absent, so the whole
     * entry fails. button_url alone is optional, because optString falls back to a default instead
     * of throwing.
     */
    constructor(json: JSONObject, lang: String) {
        this.lang = lang
        this.title = json.getString("title")
        this.img = json.getString("img")
        this.text = json.getString("text")
        this.buttonText = json.getString("button_text")
        this.buttonUrl = json.optString("button_url")
    }

    override fun toString(): String {
        return "MarketingDialogContentData{" +
                "lang='" + lang + '\''.toString() +
                ", title='" + title + '\''.toString() +
                ", img='" + img + '\''.toString() +
                ", text='" + text + '\''.toString() +
                ", button_text='" + buttonText + '\''.toString() +
                ", button_url='" + buttonUrl + '\''.toString() +
                '}'.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order must mirror the Parcel constructor's read order; swapping two writes
        // silently swaps those fields on read.
        dest.writeString(this.lang)
        dest.writeString(this.title)
        dest.writeString(this.img)
        dest.writeString(this.text)
        dest.writeString(this.buttonText)
        dest.writeString(this.buttonUrl)
    }

    protected constructor(`in`: Parcel) {
        this.lang = `in`.readString()
        this.title = `in`.readString()
        this.img = `in`.readString()
        this.text = `in`.readString()
        this.buttonText = `in`.readString()
        this.buttonUrl = `in`.readString()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MarketingDialogContentData> =
            object : Parcelable.Creator<MarketingDialogContentData> {
                override fun createFromParcel(source: Parcel): MarketingDialogContentData? {
                    return MarketingDialogContentData(source)
                }

                override fun newArray(size: Int): Array<MarketingDialogContentData?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
