/*
 * Wraps a NeoFile as a no-argument function, so each call opens a new output stream.
 */
package io.landaria.player.Tasks

import io.landaria.player.Datas.NeoFile
import java.io.OutputStream

private class OutputStreamProvider(private val dataStore: NeoFile) : () -> OutputStream {
    override fun invoke() = openOutputStream()

    fun openOutputStream(): OutputStream = dataStore.openOutputStream(false)
}
