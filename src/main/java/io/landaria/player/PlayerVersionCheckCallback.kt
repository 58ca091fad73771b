/*
 * When the interval-gated version check fires, it runs the activity's update check with false.
 */
package io.landaria.player

class PlayerVersionCheckCallback(private val task: InitViewsTask) : () -> Unit {

    override fun invoke() {
        onPlayerVersionChecked()
    }

    fun onPlayerVersionChecked() {
        task.activity.checkUpdates(false)
    }
}
