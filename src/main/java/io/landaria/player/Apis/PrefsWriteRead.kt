/*
 * Keeps values as strings in the app preferences; a missing key reads as null.
 */
package io.landaria.player.Apis

import android.annotation.SuppressLint
import io.landaria.player.App

internal class PrefsWriteRead : KeyValueStore {
    override fun getValue(key: String): String? {
        return App.preferences.getString(key, null)
    }

    @SuppressLint("ApplySharedPref")
    override fun putValue(key: String, value: String) {
        // commit writes synchronously, so the value is saved by the time putValue returns.
        App.preferences.edit().putString(key, value).commit()
    }
}
