/*
 * No-argument callback that forwards each call to the given InstallStateUpdater.
 */
package io.landaria.player.Activities

internal class UpdateStateCallback(private val updateState: InstallStateUpdater) : () -> Unit {
    override fun invoke() = updateState()
}
