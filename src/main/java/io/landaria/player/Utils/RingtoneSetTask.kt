/*
 * Registers a local audio file in MediaStore as a ringtone and makes the inserted row the device's
 * default ringtone. The work runs synchronously inside run(), and every failure is thrown so that
 * the Rx chain in DeviceUtils.setAsRingtone can report it.
 */
package io.landaria.player.Utils

import android.content.ContentValues
import android.media.RingtoneManager
import android.provider.MediaStore
import io.reactivex.functions.Action
import io.landaria.player.App
import io.landaria.player.Datas.main.LocalAudio
import java.io.File

internal class RingtoneSetTask(private val audio: LocalAudio) : Action {

    override fun run() {
        val application = App.instance
        if (application.contentResolver == null) {
            throw NullPointerException("content resolver is null")
        }
        val contentResolver = application.contentResolver
        val values = ContentValues()
        values.put(MediaStore.MediaColumns.DATA, audio.sourceUrl)
        values.put(MediaStore.MediaColumns.TITLE, audio.artistName)
        // Treats sourceUrl as a file path. File.length returns 0 for a missing file, so SIZE is
        // stored as 0 instead of failing.
        values.put(MediaStore.MediaColumns.SIZE, File(audio.sourceUrl).length())
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3")
        values.put(MediaStore.Audio.Media.ARTIST, audio.artist2)
        values.put(MediaStore.Audio.Media.DURATION, audio.size)
        values.put(MediaStore.Audio.Media.ALBUM, audio.album)
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
        values.put(MediaStore.Audio.Media.IS_MUSIC, false)

        // The !! throws when MediaStore offers no content URI for this path.
        val uri = MediaStore.Audio.Media.getContentUriForPath(audio.sourceUrl)!!
        // Removes any existing row for the same path before inserting, so repeated calls replace
        // the entry instead of adding another one.
        contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(audio.sourceUrl))
        // A null insert result becomes an exception, so the default ringtone is never set to a
        // null URI.
        val createdUri = contentResolver.insert(uri, values) ?: throw NullPointerException("uri is null")
        RingtoneManager.setActualDefaultRingtoneUri(application, RingtoneManager.TYPE_RINGTONE, createdUri)
    }
}
