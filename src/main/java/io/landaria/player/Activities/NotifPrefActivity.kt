/*
 * Builds the notification style screen from the app preferences. The settings are loaded into a
 * NotifPrefData, and StyleRows writes each edit straight into that object's public fields. The
 * save button writes the fields back and closes the screen. The companion turns a line type chosen
 * on these style screens into the text shown for one track.
 */
package io.landaria.player.Activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.landaria.player.App
import io.landaria.player.Datas.NotifPrefData
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.getAlbumOrDefault
import io.landaria.player.Utils.getArtistOrDefault
import io.landaria.player.Utils.getTitleOrDefault

/**
 * Style screen of the playback notification: colours and its four text lines.
 */
class NotifPrefActivity : AppCompatActivity() {
    /**
     * StyleRows edits this object in place; nothing reaches the preferences until the save button
     * runs.
     */
    private val data = NotifPrefData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.style_notification_title)
        // Must run before the rows are built, because each row reads its starting value from data
        // when it is created.
        data.load(App.preferences)
        val rows = StyleRows(this, StyleRows.createRoot(this), data)
        rows.addColorButton(R.string.style_background, "backgroundColor")
        rows.addColorButton(R.string.style_icons, "iconsColor")
        rows.addColorButton(R.string.style_art_color, "artColor")
        for (i in 0 until 4) rows.addLine(i, "notifTextColor$i")
        rows.addSaveButton {
            data.saveToPreferences(App.preferences)
            // A running service is told to redraw its notification with the saved style.
            if (PlayingService.isRunning) PlayingService.instance.refreshNotification()
            finish()
        }
    }

    companion object {
        /**
         * The text of a widget or notification line of the given type (the positions of
         * R.array.style_lines); index is the zero-based queue position of audio, size the queue
         * length.
         */
        @JvmStatic
        fun getLineText(type: Int, audio: AbsAudio, size: Int, index: Int): String = when (type) {
            // Type 0 and any type above 12 fall to the else branch and give an empty string.
            1 -> getAlbumOrDefault(audio.album)
            2 -> getArtistOrDefault(audio.artist2)
            3 -> getArtistOrDefault(audio.artist2) + " – " + getAlbumOrDefault(audio.album)
            4 -> audio.fullTitle
            5 -> audio.artist ?: ""
            // A year, bitrate or track number of zero or less gives an empty line instead of "0".
            6 -> if (audio.year > 0) audio.year.toString() else ""
            7 -> DeviceUtils.formatSeconds(audio.size)
            8 -> if (audio.duration > 0) "${audio.duration} kbps" else ""
            9 -> if (audio.trackNumber > 0) audio.trackNumber.toString() else ""
            10 -> audio.url ?: ""
            // The position is shown one-based: index 2 with size 10 gives "3", the of_list text,
            // then "10".
            11 -> (index + 1).toString() + " " + App.instance.getString(R.string.of_list) + " " + size
            12 -> getTitleOrDefault(audio.artistName)
            else -> ""
        }
    }
}
