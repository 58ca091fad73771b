/*
 * Android backup agent that registers one helper for the shared preferences file main_pref and one
 * for two database files, each under its own key. notifyDataChanged asks BackupManager to schedule
 * a backup after that data changes.
 */
package io.landaria.player.Helpers

import android.app.backup.BackupAgentHelper
import android.app.backup.BackupManager
import android.app.backup.FileBackupHelper
import android.app.backup.SharedPreferencesBackupHelper
import android.content.Context

class LandariaBackupAgent : BackupAgentHelper() {
    override fun onCreate() {
        val prefsHelper = SharedPreferencesBackupHelper(this, "main_pref")
        addHelper("prefs", prefsHelper)
        // FileBackupHelper takes names relative to the files directory.
        val dbHelper = FileBackupHelper(
            this,
            getDatabasePath(PlayerDbHelper.dbName).toRelativeString(filesDir),
            getDatabasePath("playlist.db").toRelativeString(filesDir)
        )
        addHelper("databases", dbHelper)
    }

    companion object {
        fun notifyDataChanged(context: Context) {
            // This only signals a change; the system decides when the helpers registered in
            // onCreate actually run.
            BackupManager(context).dataChanged()
        }
    }
}
