package io.landaria.player.Helpers

import android.content.SharedPreferences
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.plugin.LocalPlugin
import io.landaria.player.vk.api.model.VkAudio

/**
 * The last played track, its place in the queue and the playback position, kept in preferences
 * so widgets, the notification and the next start can show it without the queue.
 */
object PlaybackStateHelper {

    /**
     * Stores the fields restoreCurrentAudio gives back to a LocalAudio (its title is kept in
     * artistName, its album in title, its genre in artist, its seconds in size and its bitrate in
     * duration).
     */
    fun saveCurrentAudio(pref: SharedPreferences, audio: AbsAudio, index: Int, count: Int, seconds: Int) {
        pref.edit()
                .putString("last_title", audio.artistName)
                .putString("last_artist", audio.artist2)
                .putString("last_album", audio.album)
                .putString("last_track_url", (audio as? LocalAudio)?.sourceUrl ?: audio.url)
                .putString("last_genre", audio.artist)
                .putInt("last_track_total_time", audio.size)
                .putInt("last_track_bitrate", audio.duration)
                .putInt("index_track", index)
                .putInt("last_tracks_count", count)
                .putInt("Landaria.CurTime", seconds)
                .apply()
    }

    /**
     * Rebuilds the last played track from preferences when the queue cannot supply one.
     * Missing keys give the title "<unknown>", a bitrate of 0 and a duration of 0.
     */
    fun restoreCurrentAudio(pref: SharedPreferences): AbsAudio {
        // The non-null default covers an absent key, so the non-null assertion holds in that
        // case.
        val title = pref.getString("last_title", "<unknown>")!!
        val quality = pref.getInt("last_track_bitrate", 0)
        val artist = pref.getString("last_artist", null)
        val duration = pref.getInt("last_track_total_time", 0)
        // The local plugin gets a LocalAudio with the saved path, album and genre. Any other
        // plugin gets a VkAudio built from only the title, artist, duration and quality.
        return when (AbsState.loadPluginId()) {
            LocalPlugin.packageName -> LocalAudio(
                    pref.getString("last_album", null),
                    artist,
                    title,
                    pref.getString("last_track_url", "")!!,
                    0L,
                    pref.getString("last_genre", null),
                    duration,
                    quality)
            else -> VkAudio(
                    title,
                    artistTitle = artist,
                    duration = duration,
                    bitrate = quality)
        }
    }
}
