/*
 * Stores each key's value in a private app file named after the key.
 */
package io.landaria.player.Apis

import android.content.Context
import io.landaria.player.App
import io.landaria.player.vk.api.readTextFileAndClose
import io.landaria.player.vk.api.writeTextFileAndClose

internal class FileWriteRead : KeyValueStore {
    override fun getValue(key: String): String? {
        // openFileInput throws for a missing file, so an absent key raises an error instead of
        // returning null.
        val stream = App.instance.openFileInput(key)
        return stream.readTextFileAndClose()
    }

    override fun putValue(key: String, value: String) {
        val stream =  App.instance.openFileOutput(key, Context.MODE_PRIVATE)
        stream.writeTextFileAndClose(value)
    }
}
