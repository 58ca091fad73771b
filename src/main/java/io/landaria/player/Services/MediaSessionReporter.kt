/*
 * Keeps a MediaSessionCompat in step with the player and turns session callbacks and headset key
 * events into service intent actions. Reporter events (metadata, track, buffering, shuffle and
 * loop changes) become session metadata, playback state, repeat and shuffle modes, plus the two
 * "com.android.music" broadcasts. Most session updates are skipped while lockScreenEnabled is
 * false. Queue items are built by QueueItemsLoader through an Rx subscription held in disposable.
 * Playback state always comes from the one shared stateBuilder. The session is activated only when
 * playback starts or metadata is built, and onDestroy releases it.
 */
package io.landaria.player.Services

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.media.session.MediaButtonReceiver

import com.widgets.music.WIDGET

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.landaria.player.App
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Fragments.equalizer.EqualizerFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.getAlbumOrDefault
import io.landaria.player.Utils.getArtistOrDefault
import io.landaria.player.Utils.getTitleOrDefault
import io.landaria.player.Utils.printDebug
import io.landaria.player.Utils.reportOrPrint
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.plugin.AudioList

import java.util.concurrent.Callable

/**
 * Reporter that communicates with Android MediaSession API. Owns the MediaSessionCompat
 * instance and is responsible for lock-screen and headset integration.
 */
class MediaSessionReporter(val service: PlayingService) : ReporterGroup.NoOpReporter() {

    /**
     * The builder is reused for every state update, so these actions are set once and carried into
     * each later build().
     */
    private val stateBuilder = PlaybackStateCompat.Builder().apply {
        setActions(
            PlaybackStateCompat.ACTION_PLAY or
                    PlaybackStateCompat.ACTION_STOP or
                    PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_FAST_FORWARD or
                    PlaybackStateCompat.ACTION_SEEK_TO or
                    PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
                    PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM or
                    PlaybackStateCompat.ACTION_SET_REPEAT_MODE or
                    PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
        )
    }

    val mediaSession: MediaSessionCompat

    /**
     * Read once from the "translatelockscreen" preference, defaulting to true. After that only
     * setLockScreenEnabled changes it.
     */
    private var lockScreenEnabled: Boolean =
        App.preferences.getBoolean("translatelockscreen", true)
    /**
     * Holds the latest queue-loading subscription so that loadQueue and onDestroy can cancel it.
     */
    private var disposable: Disposable? = null
    /**
     * Counts headset presses within one clickDelay window. It is reset to 0 when a posted action
     * runs or on the third press.
     */
    private var clickCount = 0
    /**
     * Window in milliseconds in which another press upgrades a single press to next or previous.
     */
    private val clickDelay = 400

    init {
        val mediaButtonReceiver = ComponentName(service, MediaButtonReceiver::class.java)
        // The same PendingIntent is given to the constructor and to setMediaButtonReceiver, so
        // media buttons reach MediaButtonReceiver.
        val mediaButtonIntent = PendingIntent.getBroadcast(
            service,
            0,
            Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver),
            0
        )
        mediaSession = MediaSessionCompat(
            service,
            "LandariaServiceTag",
            mediaButtonReceiver,
            mediaButtonIntent
        )
        mediaSession.setMediaButtonReceiver(mediaButtonIntent)
        mediaSession.setSessionActivity(
            PendingIntent.getActivity(
                service,
                469,
                Intent(service, MainActivity::class.java),
                0
            )
        )
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                // The super handler runs only when handleMediaButton returns false. That happens
                // for key-up events, during a phone call and for key codes it does not list.
                return handleMediaButton(mediaButtonEvent) ||
                        super.onMediaButtonEvent(mediaButtonEvent)
            }

            override fun onPlay() {
                val play = Intent("io.landaria.player.action.Instantly.Play")
                service.sendIntentAction("io.landaria.player.action.Instantly.Play", false, play)
            }

            override fun onPause() {
                AppLogger.warn("mediaSession: onPause")
                val pause = Intent("io.landaria.player.action.Instantly.Pause")
                service.sendIntentAction("io.landaria.player.action.Instantly.Pause", false, pause)
            }

            override fun onSkipToNext() {
                AppLogger.warn("mediaSession: onSkipToNext")
                val next = Intent("io.landaria.player.action.next")
                service.sendIntentAction("io.landaria.player.action.next", false, next)
            }

            override fun onSkipToPrevious() {
                AppLogger.warn("mediaSession: onSkipToPrevious")
                val previous = Intent("io.landaria.player.action.previous")
                service.sendIntentAction("io.landaria.player.action.previous", false, previous)
            }

            override fun onRewind() {}

            override fun onSeekTo(pos: Long) {
                // The session reports positions in milliseconds while the service works in
                // seconds. For example, 61_999 ms becomes 61.999f and then truncates to 61.
                PlayingService.instance.seekTo((pos / 1_000f).toInt())
            }

            override fun onPrepare() {}

            override fun onStop() {
                val close = Intent("io.landaria.player.action.close")
                service.sendIntentAction("io.landaria.player.action.close", false, close)
            }

            override fun onPlayFromMediaId(mediaId: String, extras: Bundle?) {
                // The queue can be searched only when PlayingService.audios is an AudioList. In
                // any other case the request is dropped.
                val audioList = currentAudioList() ?: return
                var index = -1
                for (i in 0 until audioList.size) {
                    // Tracks are matched on genre because the same field is published as
                    // METADATA_KEY_MEDIA_ID and as the queue items' media id.
                    if (audioList[i].genre == mediaId) {
                        index = i
                        break
                    }
                }
                loadTrack(index)
            }

            override fun onSkipToQueueItem(id: Long) {
                val audioList = currentAudioList() ?: return
                // The queue id is the position given by QueueItemsLoader, so it maps straight back
                // to a list index. Out-of-range ids are ignored.
                val index = id.toInt()
                if (index < 0 || audioList.size <= index) return
                loadTrack(index)
            }

            override fun onSetRepeatMode(repeatMode: Int) {
                // Standard repeat modes map to Loop values. GROUP is treated like ALL.
                val loop = when (repeatMode) {
                    PlaybackStateCompat.REPEAT_MODE_ONE -> Loop.Track
                    PlaybackStateCompat.REPEAT_MODE_ALL,
                    PlaybackStateCompat.REPEAT_MODE_GROUP -> Loop.List
                    else -> when {
                        // The custom modes 100 and 101, the same codes onLoopChanged publishes,
                        // are honoured only when Loop.shouldUseNextList is set. In every other
                        // case they fall back to Loop.No.
                        !Loop.shouldUseNextList -> Loop.No
                        repeatMode == 100 -> Loop.NextStop
                        repeatMode == 101 -> Loop.NextList
                        else -> Loop.No
                    }
                }
                val looping = Intent("io.landaria.player.action.loop")
                // The loop is sent by ordinal, so the receiver depends on the declaration order of
                // Loop.
                looping.putExtra("loop_extra_enum", loop.ordinal)
                service.sendIntentAction("io.landaria.player.action.loop", false, looping)
            }

            override fun onSetShuffleMode(shuffleMode: Int) {
                if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_INVALID) return
                // The intent asks for a toggle, not a target state. A toggle is sent only when the
                // requested mode differs from the current one. For example, SHUFFLE_MODE_ALL while
                // isShuffle is false gives true, and SHUFFLE_MODE_NONE while it is false gives
                // false.
                val toggled = (shuffleMode != PlaybackStateCompat.SHUFFLE_MODE_NONE) xor
                        PlayingService.isShuffle
                val play = Intent("io.landaria.player.action.shuffle")
                play.putExtra("shuffle_toggle", toggled)
                service.sendIntentAction("io.landaria.player.action.shuffle", false, play)
            }

            private fun loadTrack(index: Int) {
                // -1 is the "not found" result from onPlayFromMediaId.
                if (index == -1) return
                // isStopped is set before the load intent is sent.
                PlayingService.isStopped = true
                val intent = Intent("io.landaria.player.action.load")
                intent.putExtra("index_track", index)
                service.sendIntentAction("io.landaria.player.action.load", false, intent)
            }

            private fun currentAudioList(): List<AbsAudio>? {
                val audios = PlayingService.audios
                if (audios is AudioList<*>) {
                    return audios.items2
                }
                return null
            }
        })

        // Publishes an initial playback state from the service's current isPlaying value when the
        // reporter is created.
        updatePlaybackState(PlayingService.isPlaying, false)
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
        // The meta-changed broadcast is sent even when lock screen updates are off; only the
        // session metadata is gated.
        sendMetaChangedBroadcast(track)
        if (lockScreenEnabled) {
            buildMetadata(track, index, count, cover)
        }
    }

    override fun onAudioChanged(
        audio: AbsAudio,
        index: Int,
        queueSize: Int,
        isPlaying: Boolean,
        isStopped: Boolean,
        isPreparing: Boolean
    ) {
        if (lockScreenEnabled) {
            updatePlaybackState(isPlaying, false)
        }
    }

    override fun onBufferingChanged(isBuffering: Boolean) {
        // Buffering is shown as paused. The end of buffering sends nothing here and waits for the
        // next track or audio event.
        if (isBuffering) {
            updatePlaybackState(false, false)
        }
    }

    override fun onShuffleChanged(shuffle: Boolean) {
        mediaSession.setShuffleMode(
            if (shuffle) PlaybackStateCompat.SHUFFLE_MODE_ALL else PlaybackStateCompat.SHUFFLE_MODE_NONE
        )
    }

    override fun onLoopChanged(loop: Loop) {
        mediaSession.setRepeatMode(
            when (loop) {
                Loop.List -> PlaybackStateCompat.REPEAT_MODE_ALL
                Loop.Track -> PlaybackStateCompat.REPEAT_MODE_ONE
                // 100 and 101 are custom repeat codes that onSetRepeatMode reads back as NextStop
                // and NextList.
                Loop.NextStop -> 100
                Loop.NextList -> 101
                else -> PlaybackStateCompat.REPEAT_MODE_NONE
            }
        )
    }

    override fun onTrackChanged(
        isPlaying: Boolean,
        audio: AbsAudio?,
        fileDamaged: Boolean
    ) {
        if (lockScreenEnabled) {
            updatePlaybackState(isPlaying, fileDamaged)
        }
        sendPlayStateBroadcast(isPlaying)
    }

    fun loadQueue(audios: AbsAudios<*>) {
        // The previous load is cancelled first, so an older, slower load cannot overwrite a newer
        // queue.
        disposable?.dispose()
        val task = QueueItemsLoader(audios)
        // A failure, including the exception for a non-AudioList, is only logged by ErrorLogger,
        // and the session keeps its previous queue.
        disposable = Observable.fromCallable(task)
            .subscribeOnAndObserveMain()
            .subscribe(Consumer { items -> mediaSession.setQueue(items) }, ErrorLogger)
    }

    /**
     * The default arguments are evaluated on each call, so they read the service's current state.
     * Position is in milliseconds, built from the player's position times 1000.
     */
    fun updatePlaybackPosition(
        isPlaying: Boolean = PlayingService.isPlaying,
        position: Long = PlayingService.player.position * 1_000L
    ) {
        if (!lockScreenEnabled) return

        try {
            // The third argument of setState is the playback speed, taken from
            // EqualizerFragment.getBand21Speed().
            mediaSession.setPlaybackState(
                stateBuilder
                    .setState(
                        if (isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED,
                        position,
                        EqualizerFragment.getBand21Speed()
                    )
                    .build()
            )
        } catch (e: IllegalStateException) {
            // An IllegalStateException from setPlaybackState is reported through reportOrPrint
            // instead of propagating to the caller.
            e.reportOrPrint()
        }
    }

    fun setLockScreenEnabled(enabled: Boolean) {
        lockScreenEnabled = enabled
        // Disabling deactivates the session at once. Enabling does not reactivate it; that waits
        // for updatePlaybackState with playing true or for buildMetadata.
        if (!lockScreenEnabled) {
            mediaSession.setActive(false)
        }
    }

    fun getSessionToken(): MediaSessionCompat.Token = mediaSession.sessionToken

    fun schedulePlaybackUpdate(
        isPlaying: Boolean = PlayingService.isPlaying,
        delayMillis: Long = 100L
    ) {
        if (!lockScreenEnabled) return
        // isPlaying is captured when the update is scheduled, but the position is read when the
        // runnable runs, by default 100 ms later.
        App.handler.postDelayed({
            updatePlaybackPosition(isPlaying, PlayingService.player.position * 1_000L)
        }, delayMillis)
    }

    private fun sendMetaChangedBroadcast(track: AbsAudio) {
        val broadcast = Intent("com.android.music.metachanged")
        // Extras are read from these AbsAudio fields as they stand: "track" from artistName and
        // "artist" from artist2.
        broadcast.putExtra("track", track.artistName)
        broadcast.putExtra("album", track.album)
        broadcast.putExtra("artist", track.artist2)
        broadcast.putExtra("playing", PlayingService.isPlaying)
        service.sendBroadcast(broadcast)
    }

    /**
     * onTrackChanged passes its isPlaying value here, and it is sent as "playing".
     */
    private fun sendPlayStateBroadcast(isPlaying: Boolean) {
        val broadcast = Intent("com.android.music.playstatechanged")
        broadcast.putExtra("playing", isPlaying)
        service.sendBroadcast(broadcast)
    }

    private fun updatePlaybackState(isPlaying: Boolean, fileDamaged: Boolean) {
        // This call returns early when the lock screen is off. The setPlaybackState below still
        // runs, and it is not wrapped in the same try/catch.
        updatePlaybackPosition(isPlaying)
        var state = if (isPlaying) {
            PlaybackStateCompat.STATE_PLAYING
        } else {
            PlaybackStateCompat.STATE_PAUSED
        }
        // Position comes from the player's position times 1000, as in updatePlaybackPosition.
        mediaSession.setPlaybackState(
            stateBuilder
                .setState(
                    state,
                    PlayingService.player.position * 1_000L,
                    EqualizerFragment.getBand21Speed()
                )
                .build()
        )
        // Playback activates an inactive session, and any exception from setActive is swallowed. A
        // damaged file deactivates an active session. Otherwise the active flag is left as it is.
        if (isPlaying && !mediaSession.isActive) {
            try {
                mediaSession.setActive(true)
            } catch (e: Exception) {
                // Activation failures are ignored.
            }
        } else if (fileDamaged && mediaSession.isActive) {
            mediaSession.setActive(false)
        }
    }

    private fun buildMetadata(
        track: AbsAudio,
        index: Int,
        count: Int,
        cover: Bitmap?
    ) {
        AppLogger.warn("mediaSession: onChangeTrack called first time")
        val metaData = MediaMetadataCompat.Builder()
        // The index is zero-based, so the first track (index 0) is shown as number 1.
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, index + 1L)
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, count.toLong())
        // The genre field is used as the media id, matching what onPlayFromMediaId searches for
        // and what QueueItemsLoader sets.
        metaData.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.genre)
        metaData.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtistOrDefault(track.artist2))
        metaData.putString(MediaMetadataCompat.METADATA_KEY_GENRE, getTitleOrDefault(track.artist))
        // Duration is scaled by 1000 to milliseconds, like the positions.
        metaData.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, track.size * 1_000L)
        metaData.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getAlbumOrDefault(track.album))
        metaData.putString(MediaMetadataCompat.METADATA_KEY_TITLE, track.artistName)

        val defaultCover = R.drawable.music_cover_big
        var coverBitmap: Bitmap?
        var isCoverDefault = false

        // A missing cover is replaced by the bundled drawable and flagged with the widget's
        // cover-default key, so the widget can tell a real cover from the placeholder.
        if (cover == null) {
            isCoverDefault = true
            coverBitmap = BitmapFactory.decodeResource(service.resources, defaultCover)
            metaData
                .putLong("com.widgets.music.cover_default", WIDGET.METADATA_VALUE_COVER_DEFAULT)
        } else {
            coverBitmap = cover
        }
        // A bitmap whose config is null is dropped and logged through printDebug, so the album art
        // is set to null.
        if (coverBitmap != null && coverBitmap.config == null) {
            IllegalStateException(
                "mediaSessionReporter: config in bitmap is null, " +
                        "isCoverDefault = $isCoverDefault").printDebug()
            coverBitmap = null
        }
        metaData.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverBitmap)
        mediaSession.setMetadata(metaData.build())
        // Shuffle and repeat modes are pushed again with each metadata update, from the service's
        // current values.
        onShuffleChanged(PlayingService.isShuffle)
        onLoopChanged(PlayingService.loop)
        // Building metadata always activates the session and resets the reported position to 0 ms,
        // using the current isPlaying value.
        mediaSession.setActive(true)
        updatePlaybackPosition(position = 0L)
    }

    fun handleMediaButton(intent: Intent): Boolean {
        val event: KeyEvent? = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)
        event?.let {
            AppLogger.warn("focus: action in Mreceiver = ${intent.action} keyCode ${it.keyCode} action ${it.action} isLongPress ${it.isLongPress} repeat count${it.repeatCount} timeDown ${it.downTime} eventTIme ${it.eventTime}")
            // Only key-down events are handled. Key-up and other actions fall through to false.
            if (it.action != KeyEvent.ACTION_DOWN) {
                return@let
            }

            // While a phone call is active, no key is handled here and false is returned.
            if (DeviceUtils.phoneCallActive(App.instance)) {
                return@let
            }

            // Each handled key returns true. Key codes not listed here return false.
            when (it.keyCode) {
                KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_RECORD, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    // The hook, record and play-pause keys go through click counting, so one press
                    // plays or pauses, two press next and three press previous.
                    scheduleMediaAction("io.landaria.player.action.play")
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_STOP -> {
                    val pause = Intent("io.landaria.player.action.Instantly.Pause")
                    service.sendIntentAction("io.landaria.player.action.Instantly.Pause", false, pause)
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_REWIND -> {
                    val play = Intent("io.landaria.player.action.previous")
                    service.sendIntentAction("io.landaria.player.action.previous", false, play)
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    val play = Intent("io.landaria.player.action.next")
                    service.sendIntentAction("io.landaria.player.action.next", false, play)
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    scheduleMediaAction("io.landaria.player.action.Instantly.Play")
                    return true

                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    scheduleMediaAction("io.landaria.player.action.Instantly.Pause")
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_CLOSE -> {
                    service.closePlayer()
                    return true
                }
            }
        }
        return false
    }

    private fun scheduleMediaAction(action: String) {
        // This clears every pending callback and message on service.handler, not only earlier
        // clicks. Each new press therefore cancels the action posted for the previous one.
        service.handler.removeCallbacksAndMessages(null)
        // Example: one press runs the action after 400 ms. A second press within that window
        // replaces it with next after another 400 ms. A third press sends previous at once.
        when(clickCount) {
            0 -> {
                clickCount++
                service.handler.postDelayed(object :Runnable{
                    override fun run() {
                        val intent = Intent(action)
                        service.sendIntentAction(action, false, intent)
                        clickCount = 0;
                    }
                }, clickDelay.toLong())
            }
            1 -> {
                clickCount++
                service.handler.postDelayed(object : Runnable {
                    override fun run() {
                        val next = Intent("io.landaria.player.action.next")
                        service.sendIntentAction("io.landaria.player.action.next", false, next)
                        clickCount = 0;
                    }
                }, clickDelay.toLong())
            }
            else -> {
                val previous = Intent("io.landaria.player.action.previous")
                service.sendIntentAction("io.landaria.player.action.previous", false, previous)
                clickCount = 0;
            }
        }

    }

    override fun onDestroy() {
        // The queue subscription is cancelled before the session is deactivated and released.
        // After this the session must not be used.
        disposable?.dispose()
        mediaSession.setActive(false)
        mediaSession.release()
    }

    /**
     * Builds the playback queue items of the given local audios.
     */
    private class QueueItemsLoader(private val audios: AbsAudios<*>) : Callable<List<MediaSessionCompat.QueueItem>> {

        override fun call(): List<MediaSessionCompat.QueueItem> {
            // Only an AudioList can be turned into a queue. Anything else throws, and that error
            // reaches loadQueue's error consumer.
            val localAudios = (audios as? AudioList<*>)?.items2
                ?: throw IllegalStateException("audios are null or not local")
            return localAudios
                .asSequence()
                .mapIndexed { index: Int, track: AbsAudio ->
                    val descBuilder = MediaDescriptionCompat.Builder()
                    descBuilder.setTitle(track.artistName)
                    descBuilder.setSubtitle(track.artist2)
                    // The description holds the track's size as text.
                    descBuilder.setDescription(track.size.toString())
                    descBuilder.setMediaId(track.genre)

                    // The cover URL is fetched synchronously for each track, so the call scales
                    // with the list length. A null URL leaves the icon unset.
                    val iconUrl = track.getCoverUrlSync(false)
                    descBuilder.setIconUri(if (iconUrl != null) Uri.parse(iconUrl) else null)
                    val desc = descBuilder.build()
                    // The queue id is the position in the list, which onSkipToQueueItem relies on.
                    MediaSessionCompat.QueueItem(desc, index.toLong())
                }
                .toList()
        }
    }

    /**
     * Queue-loading errors are printed through printDebug and not rethrown.
     */
    private object ErrorLogger : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            error.printDebug()
        }
    }
}
