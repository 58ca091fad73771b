/*
 * Parcelable holder for a validation error's title, message, field and description, rebuilt from a
 * Parcel through CREATOR.
 */
package io.landaria.player.vk.data

import android.os.Parcel
import android.os.Parcelable

class ValidationErrorData protected constructor(parcel: Parcel) : Parcelable {
    private var title: String? = null
    private var message: String? = null
    private var field: String? = null
    private var description: String

    /**
     * Reads must follow the same order that writeToParcel writes: title, message, field,
     * description.
     */
    init {
        title = parcel.readString()
        message = parcel.readString()
        field = parcel.readString()
        // description must be non-null, so a null read here throws NullPointerException.
        description = parcel.readString()!!
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(title)
            writeString(message)
            writeString(field)
            writeString(description)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ValidationErrorData> =
                object : Parcelable.Creator<ValidationErrorData> {
                    override fun createFromParcel(source: Parcel): ValidationErrorData {
                        return ValidationErrorData(source)
                    }

                    override fun newArray(size: Int): Array<ValidationErrorData?> {
                        return arrayOfNulls(size)
                    }
                }
    }
}
