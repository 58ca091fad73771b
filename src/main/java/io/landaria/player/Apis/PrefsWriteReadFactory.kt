/*
 * Creates a PrefsWriteRead and serves as the lazy initializer for writeReadPrefs.
 */
package io.landaria.player.Apis

internal object PrefsWriteReadFactory : () -> PrefsWriteRead {
    override fun invoke() = PrefsWriteRead()
}
