/*
 * Shows the text of a raw resource in a themed dialog titled with the license string.
 * readRawResource loads that resource fully into memory as a String. If reading fails it returns
 * null, which leaves the text view empty.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import io.landaria.player.R
import java.io.ByteArrayOutputStream
import java.io.IOException

class LicenseDialog : AbsThemedDialog() {
    override val layoutId: Int
        get() = R.layout.dialog_license

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val licenseText = view.findViewById<TextView>(R.id.license_text)!!
        val titleText = view.findViewById<TextView>(R.id.title)!!
        licenseText.text = readRawResource(activity!!, R.raw.copying)
        titleText.setText(R.string.about_license)
    }

    companion object {
        fun newInstance(): LicenseDialog {
            val licenseDialog = LicenseDialog()
            return licenseDialog
        }

        /**
         * Copies the stream one byte per read() call until it returns -1. toString() then decodes
         * the bytes with the platform default charset, and an IOException yields null.
         */
        fun readRawResource(ctx: Context, resId: Int): String? {
            val inputStream = ctx.resources.openRawResource(resId)
            val byteArrayOutputStream = ByteArrayOutputStream()
            var i: Int
            try {
                i = inputStream.read()
                while (i != -1) {
                    byteArrayOutputStream.write(i)
                    i = inputStream.read()
                }
                inputStream.close()
            } catch (e: IOException) {
                return null
            }
            return byteArrayOutputStream.toString()
        }
    }
}
