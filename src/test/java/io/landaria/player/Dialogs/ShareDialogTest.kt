/*
 * Tests the share dialog opened from a track row's menu. TrackListKit seeds one track, starts the
 * main activity and picks the share item of row 0. The audio button must start a chooser around an
 * ACTION_SEND intent. That intent grants read permission on a content URI from the app's own file
 * provider. The text button sends artist and title as plain text. When the file no longer exists,
 * the audio button is hidden.
 */
package io.landaria.player.Dialogs

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import io.landaria.player.Fragments.local.TracksLocalFragment
import io.landaria.player.Helpers.GenericFileProvider
import io.landaria.player.Helpers.TrackListKit
import io.landaria.player.Helpers.TrackListKit.fragment
import io.landaria.player.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareDialogTest {

    @Test
    fun sharingATrackSendsItsFileAsAContentUri() {
        // seedTracks returns the seeded files. single() holds because only one track is seeded.
        val file = TrackListKit.seedTracks("Alpha" to "A").single()
        val main = TrackListKit.startMain()
        TrackListKit.pickFromRowMenu(main.fragment<TracksLocalFragment>(), 0, R.id.menu_share)
        val dialog = main.supportFragmentManager.findFragmentByTag("ShareDialog") as ShareDialog
        dialog.view!!.findViewById<View>(R.id.btn_audio).performClick()

        // The chooser is the next activity started by the main activity, and the send intent is
        // wrapped inside it.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/mp3", send.type)
        // Masks the flags, so only the read-permission bit is compared.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI must equal what FileProvider builds for the file under this authority.
        assertEquals(FileProvider.getUriForFile(main, "io.landaria.player.Helpers.GenericFileProvider.all", file), uri)
        assertEquals("content", uri.scheme)
        // The authority is the app's own provider from the manifest.
        assertEquals(GenericFileProvider::class.java.name, main.packageManager.resolveContentProvider(uri.authority!!, 0)!!.name)
    }

    @Test
    fun sharingAsTextSendsArtistAndTitle() {
        TrackListKit.seedTracks("Alpha" to "A")
        val main = TrackListKit.startMain()
        TrackListKit.pickFromRowMenu(main.fragment<TracksLocalFragment>(), 0, R.id.menu_share)
        val dialog = main.supportFragmentManager.findFragmentByTag("ShareDialog") as ShareDialog
        dialog.view!!.findViewById<View>(R.id.btn_text).performClick()

        val send = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/plain", send.type)
        // The text is the seeded track's artist and title followed by a fixed hashtag.
        assertEquals("Artist Alpha - Alpha #SampleMusicApp", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aMissingFileOffersNoAudioShare() {
        val file = TrackListKit.seedTracks("Alpha" to "A").single()
        // The file is deleted before startMain, while the library still lists the track.
        file.delete()
        val main = TrackListKit.startMain()
        TrackListKit.pickFromRowMenu(main.fragment<TracksLocalFragment>(), 0, R.id.menu_share)
        val dialog = main.supportFragmentManager.findFragmentByTag("ShareDialog") as ShareDialog
        // The audio button is hidden rather than disabled.
        assertEquals(View.GONE, dialog.view!!.findViewById<View>(R.id.btn_audio).visibility)
    }
}
