/*
 * Builds a new FileWriteRead; LandariaApiKt passes it to lazy for writeReadFile.
 */
package io.landaria.player.Apis

internal object FileWriteReadFactory : () -> FileWriteRead {
    override fun invoke() = FileWriteRead()
}
