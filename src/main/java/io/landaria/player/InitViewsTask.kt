/*
 * Chooses the update check on startup. If an APK is already downloaded, the check runs at once
 * with true; otherwise it runs with false, and only when the named interval has passed.
 */
package io.landaria.player

import io.landaria.player.Fragments.local.runIfIntervalPassed
import io.landaria.player.Helpers.InstallApkHelper

class InitViewsTask(val activity: MainActivity) : Runnable {

    override fun run() {
        if (InstallApkHelper.isApkDownloaded()) {
            activity.checkUpdates(true)
        } else {
            runIfIntervalPassed(
                PlayerVersionCheckCallback(this),
                "check_player_version_and_themes"
            )
        }
    }
}
