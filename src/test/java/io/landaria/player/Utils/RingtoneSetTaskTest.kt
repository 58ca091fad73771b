/*
 * Tests the track menu's set-ringtone item. PathMediaStore is an in-memory ContentProvider
 * registered under MediaStore's authority: it keeps inserted audio rows and deletes them by path.
 * With it registered, the track's row is replaced by one marked as a ringtone, the default
 * ringtone URI points at the new id, and the success toast shows. With no provider, the ringtone
 * stays unset and another toast shows. TrackListKit seeds the track, starts the main activity and
 * picks the menu item.
 */
package io.landaria.player.Utils

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.provider.MediaStore
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.TrackListKit
import io.landaria.player.Helpers.TrackListKit.fragment
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RingtoneSetTaskTest {

    /** A MediaStore of a device that takes file paths: its audio rows kept in memory. */
    class PathMediaStore : ContentProvider() {
        /**
         * Holds a copy of each inserted ContentValues in insert order.
         */
        val rows = mutableListOf<ContentValues>()
        private var lastId = 0L
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            rows += ContentValues(values)
            // Ids count up from 1 for each provider instance. The test's own seed row takes 1, so
            // the app's insert gets 2.
            return ContentUris.withAppendedId(uri, ++lastId)
        }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            // Only the selection "_data=?" deletes anything, and it removes rows whose path equals
            // the first argument. Any other selection removes nothing.
            val gone = rows.filter { selection == MediaStore.MediaColumns.DATA + "=?" && it.getAsString(MediaStore.MediaColumns.DATA) == args!![0] }
            rows -= gone
            return gone.size
        }
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun getType(uri: Uri): String? = null
    }


    @Test
    fun theTrackMenuMakesTheTrackTheRingtone() {
        val mediaStore = Robolectric.setupContentProvider(PathMediaStore::class.java, MediaStore.AUTHORITY)
        val file = TrackListKit.seedTracks("Alpha" to "A").single()
        val audioUri = MediaStore.Audio.Media.getContentUriForPath(file.path)!!
        // Seeds a row for the file, as if the device already knew the path.
        mediaStore.insert(audioUri, ContentValues().apply { put(MediaStore.MediaColumns.DATA, file.path) })
        val main = TrackListKit.startMain()

        TrackListKit.pickFromRowMenu(main.fragment<TracksLocalFragment>(), 0, R.id.itemSetRingtone)
        TrackListKit.idleUntil { ShadowToast.getLatestToast() != null }

        // Exactly one row remains, so the app must have deleted the seeded row by its path before
        // inserting its own.
        val row = mediaStore.rows.single()
        assertEquals(file.path, row.getAsString(MediaStore.MediaColumns.DATA))
        assertEquals("Alpha", row.getAsString(MediaStore.MediaColumns.TITLE))
        assertEquals(true, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE))
        assertEquals(ContentUris.withAppendedId(audioUri, 2), RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE))
        assertEquals(main.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aMediaStoreThatRefusesThePathLeavesTheRingtoneAlone() {
        // No provider is registered for MediaStore here, so the app's insert yields no row. The
        // test still waits for a toast, since the work ends with one either way.
        TrackListKit.seedTracks("Alpha" to "A")
        val main = TrackListKit.startMain()

        TrackListKit.pickFromRowMenu(main.fragment<TracksLocalFragment>(), 0, R.id.itemSetRingtone)
        TrackListKit.idleUntil { ShadowToast.getLatestToast() != null }

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE))
        assertNotEquals(main.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast())
    }
}
