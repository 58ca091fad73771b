/*
 * Runs the music playback service and keeps the playback state (queue, index, play flags, shuffle,
 * loop) in companion fields, so activities, widgets and receivers can read it without binding.
 * Commands come from onStartCommand, the command receiver, the shake detector and the media
 * session, and all of them go through sendIntentAction. A load resolves the queue item's URL
 * asynchronously, opens a BASS channel in openChannel, and then reports the change to the
 * ReporterGroup; the cover arrives later and is posted back as metadata. BASS callbacks (track
 * end, mix ready, errors) are posted to the main handler before they touch state. onCreate must
 * run before any command, because notifCreator, reporters and mediaSessionReporter are lateinit.
 */
package io.landaria.player.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import androidx.core.app.NotificationCompat
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.image.CloseableImage
import io.landaria.player.Activities.LockScreenActivity
import io.landaria.player.Activities.NotifPrefActivity
import io.landaria.player.App
import io.landaria.player.AppSettings
import io.landaria.player.Datas.NotifPrefData
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.main.LocalAudioCue
import io.landaria.player.Datas.main.UrlData
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.BassPlayer
import io.landaria.player.Helpers.ChannelG
import io.landaria.player.Helpers.PlaybackStateHelper
import io.landaria.player.Helpers.WidgetUpdater
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.CoverLoadTask
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.RomDetector
import io.landaria.player.Utils.ToastHelper
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.util.Random
import kotlin.jvm.internal.Ref

/**
 * The playback service: owns the BASS player and the queue, answers the
 * io.landaria.player.action.* commands and reports every change to its reporters (media session,
 * event bus, widgets, notification, scrobbling, wake lock).
 */
class PlayingService : Service(), BassPlayer.BassPlayerListener {

    /**
     * Main-thread handler: BASS callbacks, cover results and load retries are posted here so state
     * changes happen on one thread; onDestroy drops everything still queued.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Created in onCreate and also placed in the reporter group, so it rebuilds the notification
     * whenever audio metadata is reported.
     */
    lateinit var notifCreator: NotificationCreator
    private lateinit var widgetUpdater: WidgetUpdater
    private lateinit var scrobbleReporter: ScrobbleReporter
    private lateinit var shakeDetector: ShakeDetector
    /**
     * Every playback event (buffering, audio, track, progress, metadata, shuffle, loop) goes out
     * through this group; onCreate fixes its members.
     */
    private lateinit var reporters: ReporterGroup

    /**
     * Set while the last queue is being restored from the saved state.
     */
    var restoreStateObservable: Disposable? = null
    /**
     * The pending URL resolution of the latest load; each new load, stop and destroy disposes it,
     * so an older result cannot open a channel after a newer request.
     */
    private var urlDisposable: Disposable? = null
    /**
     * Lets updateScreenOffReceiver and onDestroy unregister screenOffReceiver only when it is
     * registered; Android throws when an unregistered receiver is unregistered.
     */
    private var screenOffRegistered = false

    /**
     * Reading it before onCreate has run throws, because widgetUpdater is lateinit.
     */
    fun getWidgetUpdater() = widgetUpdater

    /**
     * Registered only while the "lockscreen" preference is on; on screen-off it opens the lock
     * screen activity if playback is running and the ROM is supported. FLAG_ACTIVITY_NEW_TASK is
     * needed because the start comes from a non-activity context.
     */
    private val screenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isPlaying && App.preferences.getBoolean("lockscreen", false) && isLockscreenSupported(context)) {
                startActivity(Intent(context, LockScreenActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }

    /**
     * The widgets ask for a refresh with update_widget; in debug mode the commands also arrive as
     * plain broadcasts (see CommonReceiver and HeadsetPlugUtils).
     */
    private val commandReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The widget refresh is not a playback command, so it skips sendIntentAction.
            if (intent.action == "io.landaria.player.action.update_widget") {
                WidgetUpdateAction(this@PlayingService).invoke()
            } else {
                // Forwarded with fromUser = false; a "load" arriving here therefore always starts
                // playback (see the start rule in sendIntentAction).
                sendIntentAction(intent.action!!, false, intent)
            }
        }
    }

    /**
     * Binding is not supported; clients start the service with intents or use the companion
     * fields.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Order matters: instance and isRunning are set first so companion helpers can reach the
     * service, the player listener is attached before any load, and shuffle and loop come back
     * from the values that toggleShuffle and changeLoop saved.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        isRunning = true
        App.initBass(this)
        player.setListener(this)
        // The crossfade length comes from the "crossfadelength" preference (default 1000);
        // onSettingsChanged updates it later.
        player.setFadeDuration(App.preferences.getInt("crossfadelength", 1000))
        player.setTempoEnabled(App.preferences.getBoolean("equalizer", true), false, false)
        isShuffle = App.preferences.getBoolean("shuffle_save", false)
        loop = Loop.fromIndex(App.preferences.getInt("loop_save", Loop.No.ordinal))

        notifCreator = NotificationCreator()
        widgetUpdater = WidgetUpdater(App.preferences, this)
        scrobbleReporter = ScrobbleReporter(this, App.preferences)
        mediaSessionReporter = MediaSessionReporter(this)
        // The plugin controller's services are added after the built-in reporters and receive the
        // same events.
        reporters = ReporterGroup(listOf(mediaSessionReporter, EventBusReporter(), WakeLockStateReporter(),
                scrobbleReporter, WidgetBitmapReporter(listOf(widgetUpdater)), notifCreator) + App.pluginController.getServices())

        // The shake goes in as "next", which sendIntentAction runs as playNext(true), so it skips
        // like a user skip and wraps at the end of the queue.
        shakeDetector = ShakeDetector(this) { sendIntentAction("io.landaria.player.action.next", false, Intent()) }
        shakeDetector.updateListening()

        // update_widget is always accepted; in debug mode the five playback commands are also
        // accepted as plain broadcasts.
        val filter = IntentFilter("io.landaria.player.action.update_widget")
        if (AppSettings.debugMode) {
            for (action in arrayOf("play", "next", "previous", "loop", "shuffle")) filter.addAction("io.landaria.player.action.$action")
        }
        registerReceiver(commandReceiver, filter)
        // Registers the screen-off receiver now if the lockscreen preference is already on.
        updateScreenOffReceiver()
        // Needed for onMessage (sleep) and onContentMessage (queue replacement).
        EventBus.getDefault().register(this)
    }

    /**
     * An intent with no action is ignored; START_NOT_STICKY means the system does not recreate the
     * service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action ?: return START_NOT_STICKY
        // Widgets, the headset and CommonReceiver start play, next and previous through
        // startForegroundService, which must reach startForeground within seconds.
        if (!isForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && action in foregroundActions) {
            // Shows a foreground notification with no cover. It falls back to the saved audio when
            // the queue is empty, and passes foreground = true so that showNotification calls
            // startForeground even while nothing plays yet.
            notifCreator.showNotification(notifCreator.buildNotification(null, currentAudio
                    ?: PlaybackStateHelper.restoreCurrentAudio(App.preferences), audios.size(), null), true)
        }
        // A shared boolean box handed to NotifActionDispatcher; both lambdas run the same command
        // with fromUser = true.
        val wentForeground = Ref.BooleanRef()
        NotifActionDispatcher(this, wentForeground) { sendIntentAction(action, true, intent) }
                .invoke { sendIntentAction(action, true, intent) }
        return START_NOT_STICKY
    }

    /**
     * Receivers and the bus are unregistered first so no command arrives during teardown, and
     * queued handler posts are dropped. savePlaybackState runs before stopPlayback so it still
     * reads the open channel's position. The static flags are reset because the companion outlives
     * this instance.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        unregisterReceiver(commandReceiver)
        if (screenOffRegistered) unregisterReceiver(screenOffReceiver)
        shakeDetector.unregister()
        handler.removeCallbacksAndMessages(null)
        urlDisposable?.dispose()
        restoreStateObservable?.dispose()
        savePlaybackState()
        player.stopPlayback(false)
        player.release()
        isPlaying = false
        isStopped = true
        reporters.onDestroy()
        isRunning = false
        isForeground = false
        super.onDestroy()
    }

    /**
     * Runs one command. fromUser is false for commands coming from the media session and the
     * shake detector.
     */
    fun sendIntentAction(action: String, fromUser: Boolean, intent: Intent) {
        AppLogger.debug("PlayingService action $action fromUser = $fromUser")
        when (action) {
            "io.landaria.player.action.play" -> if (isStopped) playCurrent(true) else togglePause()
            "io.landaria.player.action.Instantly.Play" -> if (isStopped) playCurrent(true) else if (!isPlaying) resume()
            "io.landaria.player.action.pause", "io.landaria.player.action.Instantly.Pause" -> pause()
            "io.landaria.player.action.next" -> playNext(true)
            "io.landaria.player.action.previous" -> playPrevious()
            "io.landaria.player.action.load" -> {
                // The index is optional; loadTrack resets an out-of-range value to 0.
                if (intent.hasExtra("index_track")) indexTrack = intent.getIntExtra("index_track", 0)
                // Playback starts when a list asked for it (play), when something is already
                // playing, or when the command is not from the user; play is cleared so the
                // request applies to one load only.
                val start = play || isPlaying || !fromUser
                play = false
                // Landaria.CurTime is the start offset in seconds, 0 when absent.
                loadTrack(start, intent.getIntExtra("Landaria.CurTime", 0))
            }
            "io.landaria.player.action.reload_track" -> {
                // Reloads the open track at its current position and keeps its play or pause
                // state; when stopped, nothing happens.
                if (!isStopped) loadTrack(isPlaying, intent.getIntExtra("Landaria.CurTime", player.position))
            }
            "io.landaria.player.action.shuffle" -> {
                // shuffle_toggle (from the media session) says whether the state must flip.
                if (intent.getBooleanExtra("shuffle_toggle", true)) {
                    // toggleShuffle returns the new queueModified bits, and they are stored back
                    // on the queue's state.
                    currentState.queueModified = toggleShuffle(currentState.queueModified)
                    App.preferences.edit().putBoolean("shuffle_save", isShuffle).apply()
                    reporters.onShuffleChanged(isShuffle)
                }
            }
            "io.landaria.player.action.loop" -> {
                // Without the extra (default -1), the loop mode moves to loop.next().
                val ordinal = intent.getIntExtra("loop_extra_enum", -1)
                changeLoop(if (ordinal >= 0) Loop.fromIndex(ordinal) else loop.next())
            }
            "io.landaria.player.action.close" -> closePlayer()
            "io.landaria.player.action.SettingsChanged" -> onSettingsChanged(intent.getStringExtra("Landaria.Key"), intent)
            // Media buttons forwarded by MediaButtonReceiver.
            Intent.ACTION_MEDIA_BUTTON -> mediaSessionReporter.handleMediaButton(intent)
        }
    }

    /**
     * Each key reads its value from the intent: booleans from Landaria.SettingsValue, the
     * crossfade length from Landaria.SettingsValueint. Keys not listed here are ignored.
     */
    private fun onSettingsChanged(key: String?, intent: Intent) {
        when (key) {
            "crossfadelength" -> player.setFadeDuration(intent.getIntExtra("Landaria.SettingsValueint", 0))
            "sensor_value" -> shakeDetector.reload()
            "scrobble" -> scrobbleReporter.setScrobbleEnabled(intent.getBooleanExtra("Landaria.SettingsValue", false))
            "translatelockscreen" -> mediaSessionReporter.setLockScreenEnabled(intent.getBooleanExtra("Landaria.SettingsValue", true))
            "lockscreen" -> updateScreenOffReceiver()
            "equalizer" -> {
                // The channel is reopened at the same position so the new tempo setting takes
                // effect on the track that is playing.
                player.setTempoEnabled(intent.getBooleanExtra("Landaria.SettingsValue", true), false, false)
                if (!isStopped) loadTrack(isPlaying, player.position)
            }
            "hide_notif" -> if (!isPlaying && notificationVisible && intent.getBooleanExtra("Landaria.SettingsValue", false)) notifCreator.hideNotification()
        }
    }

    /**
     * Keeps the registration in step with the preference; screenOffRegistered is written
     * afterwards in both branches.
     */
    private fun updateScreenOffReceiver() {
        val enabled = App.preferences.getBoolean("lockscreen", false)
        if (enabled && !screenOffRegistered) {
            registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        } else if (!enabled && screenOffRegistered) {
            unregisterReceiver(screenOffReceiver)
        }
        screenOffRegistered = enabled
    }

    // ######################## playback ########################

    /**
     * Plays the current queue item; with an empty queue the last saved queue is restored first.
     */
    private fun playCurrent(start: Boolean) {
        // An empty queue means nothing has been restored yet, so the saved queue is loaded first.
        if (audios.size() == 0) {
            restoreQueue(start)
        } else {
            // The saved position is used only when stopped and the current item equals the saved
            // audio. A service restarted on the same track resumes at Landaria.CurTime; any other
            // track starts at 0.
            loadTrack(start, if (isStopped && currentAudio == PlaybackStateHelper.restoreCurrentAudio(App.preferences))
                App.preferences.getInt("Landaria.CurTime", 0) else 0)
        }
    }

    /**
     * Disposes a pending restore or next-list build so only the latest result is applied. The
     * state is read on the io scheduler and applied on the main thread; an empty restored list
     * leaves playback untouched, and isIndexValid decides whether the saved position applies.
     */
    private fun restoreQueue(start: Boolean) {
        restoreStateObservable?.dispose()
        restoreStateObservable = currentState.stateObservable
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ info ->
                    restoreStateObservable = null
                    if (info.list.size() == 0) return@subscribe
                    setQueue(info.list, info.position)
                    loadTrack(start, if (info.isIndexValid) App.preferences.getInt("Landaria.CurTime", 0) else 0)
                }, { e ->
                    restoreStateObservable = null
                    AppLogger.logException(e)
                })
    }

    /**
     * Takes over list as the queue, selects index and hands the queue to the media session.
     */
    fun setQueue(list: AbsAudios<*>, index: Int) {
        // The identity check keeps the same queue object when a caller passes it back in.
        if (list !== audios) audios = list
        indexTrack = index
        // The media session gets the queue on every setQueue, even when the list object is
        // unchanged.
        mediaSessionReporter.loadQueue(audios)
    }

    /**
     * Opens the queue item at indexTrack, starting seconds into it, and plays it when start is set.
     */
    fun loadTrack(start: Boolean, seconds: Int = 0) {
        // The list, index and audio are captured now, so later changes to audios or indexTrack do
        // not change what openChannel opens. Example: indexTrack 5 with 3 items becomes 0; a
        // negative index becomes 0 too.
        val list = audios
        if (list.size() == 0) {
            stopPlayer()
            return
        }
        if (indexTrack !in 0 until list.size()) indexTrack = 0
        val index = indexTrack
        val audio = list.getItem(index)
        isQueueEnded = false
        urlDisposable?.dispose()
        // Buffering stays on until openChannel finishes, a load fails or an error is reported.
        reporters.onBufferingChanged(true)
        urlDisposable = list.getUrlData(index).subscribe({ urlData ->
            openChannel(urlData, audio, index, start, seconds)
        }, { e -> onError(e.message) })
    }

    /**
     * Crossfade is used only when a fade length is set and something is already playing; otherwise
     * the new channel replaces the old one without a fade.
     */
    private fun openChannel(urlData: UrlData<*>, audio: AbsAudio, index: Int, start: Boolean, seconds: Int) {
        val fade = player.getFadeDuration()
        val channel = try {
            // A source that names a cache file (getDescription) has the stream saved there while it plays.
            if (urlData.isStreaming) player.playWithCache(urlData, urlData.getDescription(), fade != 0 && isPlaying, false, false)
            else player.play(urlData, fade != 0 && isPlaying, false)
        } catch (e: BassPlayer.BassException) {
            reporters.onBufferingChanged(false)
            // A retryable failure is tried again after 1000 ms, but only if indexTrack still
            // points at the same item, so picking another track cancels the retry.
            if (urlData.isRetryable(e)) {
                handler.postDelayed({ if (indexTrack == index) loadTrack(start, seconds) }, 1000)
            } else {
                onError(e.message)
            }
            return
        }
        // The channel is stored on the player before it plays, so seekTo and position reads
        // address it.
        player.channel = channel
        val cue = audio as? LocalAudioCue
        // The fade-in is used only when playback starts. A CUE entry limits playback to its
        // timeStart..timeEnd span; other audio passes 0 for both.
        channel.play(if (start) fade else 0, false, cue?.timeStart ?: 0, cue?.timeEnd ?: 0, false, false)
        // The stored playback speed is not among the effects the channel applies itself.
        EqualizerRestoreRunnable.run()
        // Offsets are relative to the track and are shifted by savedOffset, as seekTo does: a
        // 30-second offset with a savedOffset of 120 seeks to 150.
        if (seconds > 0) channel.seekTo(seconds + channel.savedOffset)
        isStopped = false
        reporters.onBufferingChanged(false)
        // Without start the channel stays loaded but paused, and no audio session is opened.
        if (start) {
            channel.resume()
            player.openAudioSession()
        }
        isPlaying = start
        // Saved after isStopped is cleared, so the position is read from the new channel.
        savePlaybackState()
        // Reporters see the new audio first, then the play state, then duration, buffer, bitrate
        // and sample rate.
        reporters.onAudioChanged(audio, index, audios.size(), start, false, true)
        reporters.onTrackChanged(start, audio, false)
        reporters.onProgressUpdate(start, player.duration, channel.bufferPercent, channel.bitrate, channel.sampleRate)
        // The cover arrives asynchronously. The post moves the report to the main thread, and
        // isPlaying is read when the post runs, not when loading starts.
        loadCover(audio) { track, position, size, cover, path, colors ->
            handler.post { reporters.onAudioMetadata(track, position, isPlaying, size, cover, path, colors) }
        }
    }

    private fun togglePause() {
        if (isPlaying) pause() else resume()
    }

    /**
     * Does nothing when not playing. The position is saved, and the notification is rebuilt;
     * because nothing is playing, showNotification leaves the foreground state.
     */
    fun pause() {
        if (!isPlaying) return
        player.pauseWithFade(true)
        isPlaying = false
        savePlaybackState()
        reporters.onTrackChanged(false, currentAudio, false)
        refreshNotification()
    }

    /**
     * Does nothing when already playing or when no channel is open; "play" handles the stopped
     * case through playCurrent instead.
     */
    fun resume() {
        if (isPlaying || isStopped) return
        player.resumeWithFade(true)
        player.openAudioSession()
        isPlaying = true
        reporters.onTrackChanged(true, currentAudio, false)
        refreshNotification()
    }

    /**
     * Rebuilds the notification (play state, style) with the cover of the current track.
     */
    fun refreshNotification() {
        // With an empty queue or an out-of-range index, currentAudio is null and nothing is
        // refreshed.
        val audio = currentAudio ?: return
        val updater = PlayPauseUpdater(notifCreator)
        loadCover(audio) { track, position, size, cover, path, colors ->
            handler.post { updater(track, position, size, cover, path, colors) }
        }
    }

    /**
     * A user skip always wraps to the first item; repeat-track and the end-of-queue rules apply
     * only to automatic advances. Example: 3 items, index 2, automatic, Loop.No: index becomes 0,
     * the first track is loaded paused, and isQueueEnded is set.
     */
    private fun playNext(fromUser: Boolean) {
        val size = audios.size()
        if (size == 0) return
        if (!fromUser && loop == Loop.Track) {
            loadTrack(true)
            return
        }
        if (indexTrack + 1 < size) {
            indexTrack++
        } else if (!fromUser && loop == Loop.No) {
            indexTrack = 0
            loadTrack(false)
            // Set after loadTrack because loadTrack clears isQueueEnded.
            isQueueEnded = true
            return
        } else if (!fromUser && loop.isNextAction && Loop.shouldUseNextList) {
            playNextList(loop == Loop.NextStop)
            return
        } else {
            indexTrack = 0
        }
        loadTrack(true)
    }

    /**
     * Loop.NextList / NextStop: the queue ended, so the adjacent artist, album, folder or playlist
     * becomes the queue. NextStop stops after the last one instead of wrapping around.
     */
    private fun playNextList(stoppable: Boolean) {
        // The next list is built on the io scheduler and its state is saved before it becomes the
        // queue. Any failure stops playback with index 0; a NextListException is not logged.
        restoreStateObservable?.dispose()
        restoreStateObservable = io.reactivex.Observable.fromCallable { NextListGetter(true, stoppable).buildNextList() }
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    restoreStateObservable = null
                    result.localState.saveState(true)
                    setQueue(result.audios, result.position)
                    loadTrack(true)
                }, { e ->
                    restoreStateObservable = null
                    if (e !is NextListGetter.NextListException) AppLogger.logException(e)
                    indexTrack = 0
                    stopPlayer()
                })
    }

    /**
     * Moving back from the first item wraps to the last one: index 0 of 4 becomes 3.
     */
    private fun playPrevious() {
        val size = audios.size()
        if (size == 0) return
        // Past the first three seconds "previous" restarts the track.
        if (!isStopped && player.position > 3) {
            seekTo(0)
            return
        }
        indexTrack = if (indexTrack > 0) indexTrack - 1 else size - 1
        loadTrack(true)
    }

    /**
     * Without an open channel the offset is 0. The media session is told to refresh its position.
     */
    fun seekTo(seconds: Int) {
        player.seekTo(seconds + (player.channel?.savedOffset ?: 0))
        mediaSessionReporter.schedulePlaybackUpdate()
    }

    /**
     * Stops playback but keeps the service and the queue.
     */
    private fun stopPlayer() {
        // A pending URL result is dropped so it cannot reopen a channel after the stop. The
        // position is saved only while a channel is open, and reporters hear of the pause only if
        // something was playing.
        urlDisposable?.dispose()
        if (!isStopped) savePlaybackState()
        player.stopPlayback(false)
        player.closeAudioSession()
        isStopped = true
        if (isPlaying) {
            isPlaying = false
            reporters.onTrackChanged(false, currentAudio, false)
        }
    }

    /**
     * Stops playback, removes the notification and ends the service.
     */
    fun closePlayer() {
        // stopSelf leads to onDestroy, which saves state again and releases the player.
        stopPlayer()
        notifCreator.hideNotification()
        stopSelf()
    }

    /**
     * When stopped there is no channel, so the stored Landaria.CurTime is written back unchanged.
     */
    private fun savePlaybackState() {
        val audio = currentAudio ?: return
        PlaybackStateHelper.saveCurrentAudio(App.preferences, audio, indexTrack, audios.size(),
                if (isStopped) App.preferences.getInt("Landaria.CurTime", 0) else player.position)
    }

    /**
     * Called on the BASS thread when the channel reaches its end.
     */
    override fun onReady() {
        // Runs on the main thread. Each finished track counts toward the sleep target: with
        // sleepTarget 3, the third end sets the target back to no limit, posts the sleep message
        // (onMessage then closes the player) and does not advance.
        handler.post {
            currentAudio?.let { scrobbleReporter.onTrackCompleted(it) }
            if (sleepTarget != 519815 && ++sleepProgress >= sleepTarget) {
                sleepTarget = 519815
                EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.sleep"))
                return@post
            }
            playNext(false)
        }
    }

    /**
     * The second channel is attached on the main thread, and only when the mix has one.
     */
    override fun onMixReady(channel: ChannelG) {
        handler.post {
            if (channel.hasSecondChannel()) channel.attachSecondChannel(handler)
        }
    }

    /**
     * A stream was saved while playing (on the download thread); it is stored like a download.
     */
    override fun onDownloadComplete(file: File, destCachePath: String, localAudio: UrlData<*>) {
        // The saved stream goes to DownloadingService.finishSave with an empty completion
        // callback.
        DownloadingService.finishSave(localAudio.audio, destCachePath, file, true) {}
    }

    /**
     * Posted to the main thread; it clears buffering, shows the message and stops playback, while
     * keeping the queue.
     */
    override fun onError(error: String?) {
        handler.post {
            AppLogger.warn("PlayingService error: $error")
            reporters.onBufferingChanged(false)
            // The message comes from Errors.getErrorMessage (BassPlayer.throwError).
            ToastHelper.showText(error)
            stopPlayer()
        }
    }

    /**
     * The sleep message posted by onReady ends the service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(message: BundleBuilder) {
        when (message.message) {
            "io.landaria.player.action.sleep" -> closePlayer()
        }
    }

    /**
     * A list that shows the same contents as the queue replaces it in place.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onContentMessage(message: ServiceContentMessage) {
        // Only the queue object and index are replaced; the open channel keeps playing.
        setQueue(message.audios, message.position)
    }

    /**
     * Loads the cover of audio and hands it to callback with the queue position and size.
     */
    fun loadCover(audio: AbsAudio, callback: (AbsAudio, Int, Int, Bitmap?, String?, ColorUtils.CoverColors?) -> Unit) {
        // The index and size are taken at call time, so the callback reports the queue as it was
        // when loading began. A failed cover lookup still calls back with null cover, path and
        // colours, so the text is still updated.
        val index = indexTrack
        val size = audios.size()
        val ref = Ref.ObjectRef<DataSource<CloseableReference<CloseableImage>>?>()
        audio.getCoverUrl(true)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(CoverLoadCallback(callback, audio, index, size, ref, null),
                        io.reactivex.functions.Consumer<Throwable> { callback(audio, index, size, null, null, null) })
    }

    /**
     * Builds and shows the playback notification; it is also a reporter that refreshes it.
     */
    inner class NotificationCreator : ReporterGroup.NoOpReporter() {
        /**
         * The channel ID that buildNotification uses; on Android O and later it is created in
         * init.
         */
        private val channelId = "playback"
        private val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        init {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance makes the channel silent; creating a channel again with the same
                // ID does nothing.
                manager.createNotificationChannel(NotificationChannel(channelId, getString(R.string.notif_channel_playback), NotificationManager.IMPORTANCE_LOW))
            }
        }

        /**
         * Each action gets its own request code (1 to 4), so the four PendingIntents stay
         * separate.
         */
        private fun serviceIntent(action: String, code: Int) = PendingIntent.getService(this@PlayingService, code,
                Intent(action).setClass(this@PlayingService, PlayingService::class.java), 0)

        /**
         * The lines and colours come from the notification style screen (NotifPrefActivity).
         */
        fun buildNotification(cover: Bitmap?, audio: AbsAudio, size: Int, colors: ColorUtils.CoverColors?, foreground: Boolean = false): Notification {
            // The style is reloaded on every build, so changes from the style screen show on the
            // next rebuild.
            val style = NotifPrefData()
            style.load(App.preferences)
            fun line(i: Int): CharSequence {
                // The style fields are read by reflection as name plus line number: line(2) reads
                // textSize2, and a size of 5 gives RelativeSizeSpan(1.5).
                val field = { name: String -> NotifPrefData::class.java.getField(name + i) }
                val text = SpannableString(styleText(field("textBold").getBoolean(style), field("textItalic").getBoolean(style),
                        field("textFont").getInt(style), NotifPrefActivity.getLineText(field("textLine").getInt(style), audio, size, indexTrack)))
                text.setSpan(RelativeSizeSpan(1f + field("textSize").getInt(style) / 10f), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val color = field("notifTextColor").getInt(style)
                // Colour 0 means no span, so the system text colour applies.
                if (color != 0) text.setSpan(ForegroundColorSpan(color), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                return text
            }
            // Shows as playing when something plays, or when a foreground start was requested
            // while a track is loaded; this picks the pause button and the ongoing flag.
            val playing = isPlaying || foreground && !isStopped
            val builder = NotificationCompat.Builder(this@PlayingService, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(line(0))
                    .setContentText(line(1))
                    .setSubText(line(2))
                    .setContentInfo(line(3))
                    // Without a cover the note stands in, in the art colour (as on the widgets).
                    .setLargeIcon(cover ?: if (style.artColor == 0) null else BitmapFactory.decodeResource(resources, R.drawable.ic_player_note)
                            .copy(Bitmap.Config.ARGB_8888, true).also { Canvas(it).drawColor(style.artColor, PorterDuff.Mode.SRC_IN) })
                    .setOngoing(playing)
                    .setShowWhen(false)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(this@PlayingService, 469, Intent(this@PlayingService, MainActivity::class.java), 0))
                    .setDeleteIntent(PendingIntent.getBroadcast(this@PlayingService, 470,
                            Intent("io.landaria.player.action.notif_closed").setClass(this@PlayingService, CommonReceiver::class.java), 0))
                    .addAction(R.drawable.ic_previous, getString(R.string.notif_previous), serviceIntent("io.landaria.player.action.previous", 1))
                    .addAction(if (playing) R.drawable.ic_pause else R.drawable.ic_play,
                            getString(if (playing) R.string.notif_pause else R.string.notif_play), serviceIntent("io.landaria.player.action.play", 2))
                    .addAction(R.drawable.ic_next, getString(R.string.notif_next), serviceIntent("io.landaria.player.action.next", 3))
                    .addAction(R.drawable.ic_close, getString(R.string.notif_close), serviceIntent("io.landaria.player.action.close", 4))
                    .setStyle(androidx.media.app.NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSessionReporter.getSessionToken())
                            .setShowActionsInCompactView(0, 1, 2))
            // The style's background colour wins over the cover colour; when both are 0 the
            // notification is not colourized.
            val background = if (style.backgroundColor != 0) style.backgroundColor else colors?.backgroundColor ?: 0
            if (background != 0) builder.setColor(background).setColorized(true)
            // When an icon colour is set, the action icons are tinted after the build.
            return builder.build().apply { if (style.iconsColor != 0) actions.forEach { it.getIcon().setTint(style.iconsColor) } }
        }

        /**
         * While playing (or when asked for) the service runs in the foreground with it; otherwise
         * it stays as a plain notification the user can swipe away.
         */
        fun showNotification(notification: Notification, foreground: Boolean = false) {
            // While playing, or when asked to, it runs in the foreground and counts as visible.
            if (foreground || isPlaying) {
                startForeground(NOTIFICATION_ID, notification)
                isForeground = true
                setNotificationVisible(true)
            } else {
                // stopForeground(false) leaves the foreground state but keeps the notification on
                // screen.
                if (isForeground) stopForeground(false)
                isForeground = false
                // When paused with hide_notif on, a notification that is not already shown is not
                // posted.
                if (notificationVisible || !App.preferences.getBoolean("hide_notif", false)) {
                    manager.notify(NOTIFICATION_ID, notification)
                    setNotificationVisible(true)
                }
            }
        }

        /**
         * Leaves the foreground state and also cancels the notification, in case it was posted
         * without startForeground.
         */
        fun hideNotification() {
            stopForeground(true)
            manager.cancel(NOTIFICATION_ID)
            isForeground = false
            setNotificationVisible(false)
        }

        /**
         * Called with the metadata posted from openChannel, so each loaded track rebuilds the
         * notification with its cover and colours.
         */
        override fun onAudioMetadata(track: AbsAudio, playPos: Int, playing: Boolean, queueSize: Int, cover: Bitmap?, picturePath: String?, colors: ColorUtils.CoverColors?) {
            showNotification(buildNotification(cover, track, queueSize, colors))
        }
    }

    /**
     * Posted on the event bus when a list showing the queue's contents is (re)built.
     */
    class ServiceContentMessage(val audios: AbsAudios<*>, val position: Int)

    companion object {
        /**
         * The same ID is used for startForeground and the manager, so there is only ever one
         * playback notification.
         */
        private const val NOTIFICATION_ID = 1
        /**
         * These actions arrive through startForegroundService and require the early foreground
         * notification in onStartCommand.
         */
        private val foregroundActions = arrayOf("io.landaria.player.action.play", "io.landaria.player.action.next",
                "io.landaria.player.action.previous")

        /**
         * Set in onCreate; reading it before the service has been created throws.
         */
        @JvmStatic
        lateinit var instance: PlayingService
            private set

        @JvmStatic
        var isRunning = false
            private set

        /**
         * True while no channel is open (nothing loaded, or stopped).
         */
        @JvmStatic
        var isStopped = true

        /**
         * Only the service changes it.
         */
        @JvmStatic
        var isPlaying = false
            private set

        /**
         * True after the last track ended with Loop.No; the first track is then loaded paused.
         */
        @JvmStatic
        var isQueueEnded = false
            private set

        /**
         * True only while the service runs with a channel open.
         */
        @JvmStatic
        val isActive: Boolean
            get() = isRunning && !isStopped

        /**
         * VK playback settings (nothing in the settings screen sets them, so the defaults hold):
         * offline mode plays only cached VK tracks; caching saves streamed VK tracks to the tracks
         * folder; a hidden cache names those files without the ".mp3" extension.
         */
        @JvmStatic
        fun isOfflineMode() = App.preferences.getBoolean("vk_offline_mode", false)

        @JvmStatic
        fun isCachingEnabled() = App.preferences.getBoolean("vk_cache_streamed", false)

        @JvmStatic
        val isCacheHidden: Boolean
            get() = App.preferences.getBoolean("vk_cache_hidden", true)

        @JvmStatic
        fun cacheFileType() = isCacheHidden

        /**
         * Tracks whether startForeground is in effect; showNotification and hideNotification keep
         * it updated.
         */
        private var isForeground = false

        @JvmStatic
        fun isInBackground() = !isForeground

        /**
         * Lets showNotification keep updating a paused notification that is already shown even
         * when hide_notif is on.
         */
        private var notificationVisible = false

        @JvmStatic
        fun setNotificationVisible(visible: Boolean) {
            notificationVisible = visible
        }

        /**
         * A single player is shared by every service instance and created on first access.
         */
        @JvmStatic
        val player: BassPlayer by lazy { BassPlayer() }

        /**
         * Set in onCreate; notifyQueueChanged checks isRunning before using it.
         */
        @JvmStatic
        lateinit var mediaSessionReporter: MediaSessionReporter

        /**
         * The queue. Its state is the state of the current list; it starts empty with the saved
         * state of the last plugin, from which the service restores it when asked to play.
         */
        @JvmStatic
        var audios: AbsAudios<*> = App.pluginController.getStateFor(AbsState.loadPluginId()).getAudioListSource()

        /**
         * Not clamped here; currentAudio returns null for an out-of-range value, and loadTrack
         * resets it to 0.
         */
        @JvmStatic
        var indexTrack = 0

        @JvmStatic
        val currentAudio: AbsAudio?
            get() = audios.getItemOrNull(indexTrack)

        /**
         * The state belongs to the queue object, so it changes whenever audios is replaced.
         */
        @JvmStatic
        val currentState: AbsState<*>
            get() = audios.state

        @JvmStatic
        val currentPluginId: String
            get() = currentState.pluginId

        /**
         * Set by a list that asks the next load to start playing.
         */
        @JvmStatic
        var play = false

        /**
         * Set when playback was started by a click in the queue panel.
         */
        @JvmStatic
        var startedFromQueue = false

        /**
         * Changed only through toggleShuffle and restored in onCreate.
         */
        @JvmStatic
        var isShuffle = false
            private set

        /**
         * Changed only through changeLoop.
         */
        @JvmStatic
        var loop = Loop.No
            private set

        /**
         * Number of tracks after which playback stops; 519815 means no limit.
         */
        @JvmStatic
        var sleepTarget = 519815
            set(value) {
                // A new target restarts the count, so it counts tracks that end from now on.
                field = value
                sleepProgress = 0
            }

        @JvmStatic
        var sleepProgress = 0
            private set

        /**
         * Shared by toggleShuffle and pickIndex.
         */
        @JvmStatic
        val random = Random()

        /**
         * Font families in the order of the style screens' font index.
         */
        private val fontFamilies by lazy { App.instance.resources.getStringArray(R.array.style_fonts) }

        /**
         * The lock screen is offered on every ROM except MIUI.
         */
        @JvmStatic
        fun isLockscreenSupported(context: Context) = !RomDetector.isMiui()

        /**
         * Styles text with the bold/italic flags and the font index of the widget and notification
         * style screens.
         */
        @JvmStatic
        fun styleText(bold: Boolean, italic: Boolean, font: Int, text: String): CharSequence {
            // Bold and italic are combined as flags, so both set give BOLD_ITALIC. The font index
            // is clamped: with 4 families, index 9 uses the last one and -1 uses the first.
            val result = SpannableString(text)
            val style = (if (bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0)
            if (style != 0) result.setSpan(StyleSpan(style), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            result.setSpan(TypefaceSpan(fontFamilies[font.coerceIn(0, fontFamilies.size - 1)]), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return result
        }

        /**
         * A null bitmap gives null colours.
         */
        @JvmStatic
        fun extractCoverColors(bitmap: Bitmap?): ColorUtils.CoverColors? = bitmap?.let { ColorUtils.extractCoverColors(it) }

        /**
         * A cover that failed to load is looked up online when the network is there and no
         * lookup for it runs already.
         */
        @JvmStatic
        fun isCoverDownloadNeeded(audio: AbsAudio) = DeviceUtils.isNetworkConnected() && CoverLoadTask.canLoadCover(audio)

        /**
         * Position of the last saved track in list, or -1.
         */
        @JvmStatic
        fun findStartIndex(list: AbsAudios<*>): Int {
            // The saved index is used when it points at an item equal to the saved audio;
            // otherwise the saved audio is searched for with positionOf.
            val saved = PlaybackStateHelper.restoreCurrentAudio(App.preferences)
            val index = App.preferences.getInt("index_track", -1)
            return if (index in 0 until list.size() && list.getItem(index) == saved) index else list.positionOf(saved)
        }

        /**
         * A random index below count, other than exclude when there is a choice.
         */
        @JvmStatic
        fun pickIndex(count: Int, exclude: Int): Int {
            // Example: count 5, exclude 2. nextInt(4) gives 0 to 3, and values from 2 upward shift
            // by one, so the result is one of 0, 1, 3, 4 with equal chance.
            if (count <= 1) return 0
            val index = random.nextInt(count - 1)
            return if (exclude in 0..index) index + 1 else index
        }

        @JvmStatic
        fun changeLoop(newLoop: Loop) {
            // Saved for onCreate to restore; reporters are told only while the service runs,
            // because instance is unset before that.
            loop = newLoop
            App.preferences.edit().putInt("loop_save", newLoop.ordinal).apply()
            if (isRunning) instance.reporters.onLoopChanged(newLoop)
        }

        /**
         * Loop change from a widget while the service may not run.
         */
        @JvmStatic
        fun toggleLoop(widgetUpdater: WidgetUpdater) {
            // Without a running service there are no reporters, so the widget is updated directly.
            changeLoop(loop.next())
            if (!isRunning) widgetUpdater.onLoopChanged(loop)
        }

        /**
         * Flips shuffle and reorders the queue; returns the new queueModified value of the state
         * (bit 1: shuffled, bit 2: edited).
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun toggleShuffle(queueModified: Int): Int {
            // Shuffle flips even for an empty queue, where the bits come back unchanged. Shuffling
            // reorders the queue in place, keeps the index on the current item and saves the order
            // with bit 1. Unshuffling an unedited queue reloads the state's own order and returns
            // 0; for an edited queue it keeps the order and clears bit 1, so 3 becomes 2.
            isShuffle = !isShuffle
            val list = audios as AbsAudios<AbsAudio>
            val current = currentAudio
            if (list.size() == 0) return queueModified
            return if (isShuffle) {
                val positions = ArrayList((0 until list.size()).toList())
                positions.shuffle(random)
                list.assignFrom(list.shuffle(positions, false) as AbsAudios<AbsAudio>)
                if (current != null) indexTrack = list.positionOf(current)
                currentState.saveQueue(list, queueModified or 1)
                queueModified or 1
            } else if (queueModified and 2 == 0) {
                currentState.clearQueue(true)
                list.assignFrom(currentState.audioListForPlayback as AbsAudios<AbsAudio>)
                // If the current item is missing from the restored order, the index falls back to
                // 0.
                if (current != null) indexTrack = list.positionOf(current).coerceAtLeast(0)
                0
            } else {
                queueModified and 1.inv()
            }
        }

        /**
         * The queue or its order changed outside the service.
         */
        @JvmStatic
        fun notifyQueueChanged(updateTrack: Boolean) {
            // Does nothing when the service is not running. With updateTrack, the "load" goes in
            // with fromUser = false, so it starts playing the item at indexTrack.
            if (!isRunning) return
            mediaSessionReporter.loadQueue(audios)
            if (updateTrack) instance.sendIntentAction("io.landaria.player.action.load", false, Intent())
        }
    }
}
