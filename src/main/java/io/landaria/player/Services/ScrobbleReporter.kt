/*
 * Sends scrobbling broadcasts for track start, resume, pause and completion in two intent formats,
 * "net.jjc1138" and "com.adam.aslfms". Nothing is sent unless the "scrobble" preference, or a
 * later setScrobbleEnabled call, turns scrobbling on. startedTrack tells a resume from a new
 * start. Starting a track sets it, and completing a track clears it.
 */
package io.landaria.player.Services

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap

import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Utils.ColorUtils

class ScrobbleReporter(
    private val context: Context,
    pref: SharedPreferences
) : ReporterGroup.NoOpReporter() {

    private var scrobbleEnabled: Boolean = pref.getBoolean("scrobble", false)

    /**
     * The track last reported as started; playing it again is a resume until it completes.
     */
    private var startedTrack: AbsAudio? = null

    /**
     * state is that of the Simple Last.fm Scrobbler: 0 start, 1 resume, 2 pause, 3 complete.
     */
    private fun sendScrobbleBroadcasts(track: AbsAudio, isPlaying: Boolean, state: Int = if (!isPlaying) 2 else if (track == startedTrack) 1 else 0) {
        if (!scrobbleEnabled) return
        // For example, playing A sends 0 and records A. Pausing sends 2. Playing A again sends 1.
        // Completion sends 3 and clears A, so the next play of A sends 0 again.
        when (state) { 0 -> startedTrack = track; 3 -> startedTrack = null }

        val broadcast = Intent("net.jjc1138.android.scrobbler.action.MUSIC_STATUS")
        broadcast.putExtra("playing", isPlaying)
        broadcast.putExtra("track", track.artistName)
        broadcast.putExtra("album", track.album)
        broadcast.putExtra("artist", track.artist2)
        broadcast.putExtra("secs", PlayingService.player.duration)
        context.sendBroadcast(broadcast)

        val playstatechanged = Intent("com.adam.aslfms.notify.playstatechanged")
        with(playstatechanged) {
            putExtra("state", state)
            putExtra("app-name", "Landaria")
            putExtra("app-package", context.packageName)
            putExtra("artist", track.artist2)
            putExtra("album", track.album)
            putExtra("track", track.artistName)
            putExtra("duration", PlayingService.player.duration)
        }
        context.sendBroadcast(playstatechanged)
    }

    override fun onAudioMetadata(
        track: AbsAudio,
        index: Int,
        isPlaying: Boolean,
        count: Int,
        cover: Bitmap?,
        coverUrl: String?,
        colors: ColorUtils.CoverColors?
    ) {
        if (scrobbleEnabled) {
            // The state is forced to 0 or 2 here, skipping the resume check. A metadata event
            // while playing always counts as a start.
            sendScrobbleBroadcasts(track, isPlaying, if (isPlaying) 0 else 2)
        }
    }

    override fun onTrackChanged(isPlaying: Boolean, audio: AbsAudio?, fileDamaged: Boolean) {
        if (scrobbleEnabled && audio != null) {
            // The default state is used here: 2 when paused, 1 when the track equals startedTrack,
            // and 0 otherwise.
            sendScrobbleBroadcasts(audio, isPlaying)
        }
    }

    /**
     * Completion is always sent with playing false and state 3, which clears startedTrack. It does
     * nothing while scrobbling is disabled.
     */
    fun onTrackCompleted(track: AbsAudio) = sendScrobbleBroadcasts(track, false, 3)

    fun setScrobbleEnabled(enabled: Boolean) {
        // Disabling keeps startedTrack. After re-enabling, the same track playing again is still
        // sent as a resume.
        this.scrobbleEnabled = enabled
    }
}
