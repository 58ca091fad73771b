/*
 * Checks that the manifest names LandariaBackupAgent and that the agent's helpers cover main_pref
 * and both database files. The helpers are read through private fields of the Android backup
 * classes by reflection.
 */
package io.landaria.player.Helpers

import android.app.backup.BackupAgentHelper
import android.app.backup.FileBackupHelper
import android.app.backup.SharedPreferencesBackupHelper
import io.landaria.player.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The manifest's backup agent names main_pref and the database files the app writes. */
@RunWith(RobolectricTestRunner::class)
class LandariaBackupAgentTest {

    /**
     * Reads a field declared on clazz itself, so the class that declares the field must be passed,
     * not the owner's subclass.
     */
    private fun field(owner: Any, clazz: Class<*>, name: String): Any =
            clazz.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    @Test
    fun agentFromTheManifestNamesThePreferencesAndTheDatabases() {
        val app = App.instance
        assertEquals(LandariaBackupAgent::class.java.name,
                app.packageManager.getApplicationInfo(app.packageName, 0).backupAgentName)
        // Opening and closing each database creates its file, which the exists check below needs.
        PlayerDbHelper(app).writableDatabase.close()
        PlaylistDB(app).writableDatabase.close()

        val agent = Robolectric.setupBackupAgent(LandariaBackupAgent::class.java)
        // The dispatcher keeps the helpers in a map keyed by the names the agent registered them
        // under.
        val helpers = field(field(agent, BackupAgentHelper::class.java, "mDispatcher"),
                android.app.backup.BackupHelperDispatcher::class.java, "mHelpers") as Map<*, *>

        val prefs = helpers["prefs"] as SharedPreferencesBackupHelper
        assertEquals(listOf("main_pref"), (field(prefs, SharedPreferencesBackupHelper::class.java, "mPrefGroups") as Array<*>).toList())
        // FileBackupHelper resolves each name against the files directory.
        val files = (field(helpers["databases"]!!, FileBackupHelper::class.java, "mFiles") as Array<*>)
                .map { File(agent.filesDir, it as String).canonicalFile }
        // The order matters: the player database comes first, then the playlist database.
        assertEquals(listOf(app.getDatabasePath(PlayerDbHelper.dbName).canonicalFile, app.getDatabasePath(PlaylistDB.NAME).canonicalFile), files)
        assertTrue(files.all { it.exists() })
    }
}
