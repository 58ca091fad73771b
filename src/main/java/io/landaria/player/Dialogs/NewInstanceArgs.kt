/*
 * Writes the bind flag and the store entry into a Bundle, with the entry as a Parcelable under
 * "skin", which ThemeBoundKeyDialog.onCreate reads back.
 */
package io.landaria.player.Dialogs

import android.os.Bundle
import io.landaria.player.Apis.models.StoreEntryData

class NewInstanceArgs(
        private val bindElseAlready: Boolean,
        private val themeData: StoreEntryData
) : Function1<Bundle, Unit> {
    override fun invoke(p1: Bundle) = configureBundle(p1)

    private fun configureBundle(b: Bundle) {
        b.putBoolean("bindElseAlready", bindElseAlready)
        b.putParcelable("skin", themeData)
    }
}
