/*
 * Runs a queue of file downloads as a foreground Android service, with progress shown in an
 * ongoing notification and reported to one bound Listener. The queue and the index of the active
 * item live in the companion object, so addDownloads can fill the queue and start the service with
 * downloadsAction before any instance exists; onStartCommand then calls resumeDownloads, which
 * walks from currentIndex to the first idle item. The active DownloadData calls back through
 * onStateChanged and onProgress, which post to the handler, where the index advances, the next
 * item starts or the run ends. Finished files go through finishSave, which copies the file,
 * rewrites tags and cover, registers the track and posts EventBus events.
 */
package io.landaria.player.Services

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.widget.RemoteViews
import io.landaria.player.Activities.DummyActivity
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.DownloadData
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.BaseState
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.CoverLoadTask
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ToastHelper
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.IOException

/**
 * Implements DownloadData.Listener so the active item reports back here; every queue edit acts on
 * the shared static list, not on an instance field.
 */
class DownloadingService : Service(), DownloadData.Listener {
    /**
     * Returned by onBind so a client in the same process can call the queue methods directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): DownloadingService? {
            return this@DownloadingService
        }
    }

    /**
     * Positions passed to these callbacks are indices into the shared downloads list at the moment
     * of the call.
     */
    interface Listener {
        fun onItemRemoved(position: Int)
        fun onItemStateChanged(state: Int, position: Int)
        fun onProgress(current: Long, total: Long, position: Int, percent: Int)
    }

    /**
     * Cleared in onUnbind, so callbacks made after the client unbinds go nowhere.
     */
    private var listener: Listener? = null

    /**
     * Read by finishDownloads: with a bound client the list is kept, otherwise it is dropped and
     * the service stops.
     */
    private var bound: Boolean = false
    /**
     * Time of the last progress notification; onProgress compares it with updateInterval.
     */
    @Volatile
    private var lastUpdateTime: Long = 0

    /**
     * Created on the thread that runs the service's construction, so posted blocks run there, not
     * on whatever thread DownloadData uses to call back.
     */
    private val handler = Handler()

    private val binder = LocalBinder()
    private var channel: NotificationChannel? = null

    /**
     * Returns a new Builder on each read. On API 26+ the Builder needs the channel id, so the
     * channel is created on the first read; below 26 createNotificationChannel returns null and
     * the branch without a channel is used.
     */
    private val notificationBuilder: Notification.Builder
        @TargetApi(26)
        get() {
            if (channel == null) {
                channel = createNotificationChannel(this)
            }
            return if (Build.VERSION.SDK_INT >= 26) {
                val channelId: String? = channel!!.id
                Notification.Builder(this, channelId).apply {
                    setSound(null)
                }
            } else {
                Notification.Builder(this)
            }
        }

    /**
     * Builds the ongoing notification from a custom layout: a progress bar out of 100, the title,
     * the path and a toggle button; mayPause true shows the pause icon and wires the button to the
     * pause action, false shows play.
     */
    private fun buildProgressNotification(title: String, fileName: String, percent: Int, mayPause: Boolean): Notification {
        val notificationBuilder = notificationBuilder.notification
        val notificationView = RemoteViews(packageName, R.layout.view_notification_download)
        notificationView.setImageViewResource(R.id.notificationButton, if (mayPause)
            R.drawable.ic_pause_white_24px
        else
            R.drawable.ic_play_black_24px)
        // The component set below makes both button intents explicit, so their actions arrive at
        // this service's onStartCommand.
        val intent = Intent(if (mayPause)
            "io.landaria.player.action.pause"
        else
            "io.landaria.player.action.play")
        notificationView.setProgressBar(R.id.notificationProgress, 100, percent, false)
        notificationView.setTextViewText(R.id.notificationTrack, title)
        notificationView.setTextViewText(R.id.notificationArtistAlbum, fileName)
        val component = ComponentName(this, DownloadingService::class.java)
        val intentClose = Intent("io.landaria.player.action.close")
        intentClose.component = component
        intent.component = component
        // Both request codes are 0, but the intents differ in action, so the system keeps two
        // separate PendingIntents.
        notificationView.setOnClickPendingIntent(R.id.notificationCancel, PendingIntent.getService(this, 0, intentClose, 0))
        notificationView.setOnClickPendingIntent(R.id.notificationButton, PendingIntent.getService(this, 0, intent, 0))
        notificationBuilder.contentView = notificationView
        // Ongoing, so the user can't swipe the notification away while the run continues.
        notificationBuilder.flags = Notification.FLAG_ONGOING_EVENT
        notificationBuilder.icon = R.drawable.ic_stat_player
        val intentMain = Intent(this, MainActivity::class.java)
        // Tapping the notification body opens MainActivity with viewAction.
        intentMain.action = viewAction
        notificationBuilder.contentIntent = PendingIntent.getActivity(this, 0, intentMain, 0)
        val colorInt = resources.getColor(R.color.notification_color)
        // RemoteViews calls ImageView.setColorFilter(int) by name to tint each button icon.
        notificationView.setInt(R.id.notificationCancel, "setColorFilter", colorInt)
        notificationView.setInt(R.id.notificationButton, "setColorFilter", colorInt)
        notificationView.setInt(R.id.notificationNext, "setColorFilter", colorInt)
        if (Build.VERSION.SDK_INT >= 21)
            notificationBuilder.visibility = Notification.VISIBILITY_PUBLIC
        return notificationBuilder
    }

    /**
     * Dismissible notice shown after the last item ends; the title depends on data.mp3, and a tap
     * sends the track to MainActivity under the play_saved action.
     */
    private fun buildDataNotification(data: DownloadData): Notification {
        val builder = notificationBuilder
        builder.setOngoing(false)
        builder.setContentTitle(if (!data.mp3)
            getString(R.string.mp3_saved)
        else
            getString(R.string.cache_saved))
        builder.setContentText(data.destPath)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setAutoCancel(true)
        val intentMain = Intent(this, MainActivity::class.java)
        intentMain.action = "io.landaria.player.action.play_saved"
        intentMain.putExtra("track", data.audio)
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code
        // 6, so a tap carries the latest track.
        builder.setContentIntent(PendingIntent.getActivity(this, 6, intentMain, PendingIntent.FLAG_UPDATE_CURRENT))
        if (Build.VERSION.SDK_INT >= 21)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)
        return builder.notification
    }

    /**
     * Needs downloads set and currentIndex in range. Starts the item only if idle; otherwise
     * recurses forward until an idle item is found or the list ends. Example: states [finished,
     * stopped, idle] from index 0 advance to 2 and download it. startForeground both promotes the
     * service and shows progress from the bytes already known.
     */
    private fun startCurrentDownload() {
        val data = downloads!![currentIndex]
        if (data.state == DownloadData.STATE_IDLE) {
            data.listener = this
            data.download()
            startForeground(notificationId, buildProgressNotification(data.displayName, data.destPath,
                    Math.round(data.downloadedBytes * 100f / data.totalBytes), true)
            )
        } else
            if (downloads!!.size > currentIndex + 1) {
                currentIndex++
                startCurrentDownload()
            } else {
                finishDownloads()
            }
    }

    /**
     * currentIndex -1 marks no run in progress; addDownloads and retryDownload test for it to
     * restart.
     */
    private fun finishDownloads() {
        currentIndex = -1
        if (bound) {
            stopForeground(true)
        } else {
            downloads = null
            stopService()
        }
    }

    /**
     * Reached from onStartCommand on downloadsAction.
     */
    fun resumeDownloads() {
        if (downloads != null)
            startCurrentDownload()
    }

    fun removeDownload(position: Int) {
        val downloads = downloads ?: return
        if (downloads.size > position) {
            // Removing the active item stops it and deletes its partial file. After removeAt, the
            // next item slides into the same slot, so currentIndex needs no change.
            if (position == currentIndex) {
                val data = downloads[position]
                val oldState = data.state
                data.stop()
                data.deleteFile()
                DownloadingService.downloads!!.removeAt(position)
                if (DownloadingService.downloads!!.size > currentIndex) {
                    // If the removed item was paused, the next one is kept paused, with a play
                    // button at 0%, instead of starting.
                    if (oldState == DownloadData.STATE_STOPPED) {
                        val newData = DownloadingService.downloads!![position]
                        newData.state = DownloadData.STATE_STOPPED
                        startForeground(notificationId, buildProgressNotification(newData.displayName, newData.destPath, 0, false))
                    } else {
                        startCurrentDownload()
                    }
                } else {
                    finishDownloads()
                }
            } else {
                DownloadingService.downloads!!.removeAt(position)
                // Removing an earlier item shifts the active item down one, so the index follows
                // it.
                if (position < currentIndex) {
                    currentIndex--
                }
            }
        }
    }

    /**
     * Finished files are saved on the calling thread before anything is posted; queue movement
     * happens inside the posted block.
     */
    override fun onStateChanged(state: Int, data: DownloadData) {
        if (state == DownloadData.STATE_FINISHED || state == DownloadData.STATE_ERROR) {
            if (state == DownloadData.STATE_FINISHED)
                saveCompletedDownload(data)
            handler.post {
                val downloads = downloads ?: return@post
                val size = downloads.size
                // The list may have shrunk between the callback and this block.
                if (size <= currentIndex) return@post
                val position = currentIndex
                // Example: size 3 with currentIndex 2 ends the run; currentIndex 1 moves to 2.
                // finishDownloads runs first because stopForeground(true) removes the notification
                // with this id, and the completion notice then reuses it.
                if (currentIndex + 1 >= size) {
                    finishDownloads()
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE)
                            as NotificationManager
                    notificationManager.notify(notificationId, buildDataNotification(data))
                } else {
                    currentIndex++
                    if (DeviceUtils.isNetworkConnected())
                        startCurrentDownload()
                    else {
                        DownloadingService.downloads!![currentIndex].state = DownloadData.STATE_STOPPED
                    }
                }
                // The position reported is that of the item that ended.
                listener?.onItemStateChanged(state, position)
            }
        } else
            handler.post {
                listener?.onItemStateChanged(state, currentIndex)
            }
    }

    /**
     * Stores bytes into the item so later pause and play notifications start from the right
     * percent. Example: current 512000 of total 2048000 gives round(25.0) = 25.
     */
    override fun onProgress(total: Long, current: Long) {
        handler.post {
            // notification updates are throttled to one per updateInterval
            if (System.currentTimeMillis() - updateInterval <= lastUpdateTime) return@post

            // Drops updates that arrive after the queue was emptied or the run finished.
            if (currentIndex >= downloads?.size ?: 0) return@post
            if (downloads == null || currentIndex < 0) return@post
            lastUpdateTime = System.currentTimeMillis()
            val data = downloads!![currentIndex]
            data.downloadedBytes = current
            data.totalBytes = total
            val percentage = Math.round(current * 100f / total)
            startForeground(notificationId, buildProgressNotification(data.displayName, data.destPath, percentage, true))
            listener?.onProgress(current, total, currentIndex, percentage)
        }
    }

    /**
     * streamMode false means a failed copy shows no toast, and the cover callback does nothing.
     */
    fun saveCompletedDownload(data: DownloadData) {
        val file = data.file
        if (file != null) {
            finishSave(data.audio, data.destPath, file, false) {}
        }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Stepping i back after removeAt keeps the element that slid into slot i from being skipped;
     * currentIndex shifts so it still points at the same item.
     */
    fun removeCompleted() {
        downloads?.let {
            var i = 0
            while (i < it.size) {
                val data = it[i]
                if (data.state == DownloadData.STATE_FINISHED) {
                    it.removeAt(i)
                    if (i < currentIndex) {
                        currentIndex--
                    }
                    i--
                }
                i++
            }
        }
    }

    /**
     * The item is reset to idle and queued right after the active one; with no run in progress, it
     * is appended and started at once. Example: currentIndex 3 and position 1: after removal the
     * index becomes 2 and the item is inserted at 3.
     */
    fun retryDownload(position: Int) {
        val downloads = downloads ?: return
        if (downloads.size > position) {
            val data = downloads[position]
            DownloadingService.downloads!!.removeAt(position)
            data.state = DownloadData.STATE_IDLE
            if (currentIndex == -1) {
                DownloadingService.downloads!!.add(data)
                currentIndex = DownloadingService.downloads!!.size - 1
                startCurrentDownload()
            } else {
                if (position < currentIndex)
                    currentIndex--
                if (currentIndex < DownloadingService.downloads!!.size)
                    DownloadingService.downloads!!.add(currentIndex + 1, data)
                else
                    DownloadingService.downloads!!.add(data)
            }
        }
    }

    /**
     * Detaching the listener first means any state the stopped item still reports no longer
     * reaches this service.
     */
    fun clearDownloads() {
        downloads?.let {
            if (currentIndex < it.size && currentIndex >= 0) {
                val data = it[currentIndex]
                data.listener = null
                data.stop()
                data.deleteFile()
            }
            it.clear()
        }
        finishDownloads()
    }

    /**
     * When the task is swiped away with a queue present, DummyActivity is started in a new task;
     * without a queue the service just stops.
     */
    override fun onTaskRemoved(rootIntent: Intent) {
        if (downloads == null)
            stopService()
        else {
            val intent = Intent(this, DummyActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        super.onTaskRemoved(rootIntent)
    }

    fun getDownloadsList(): ArrayList<DownloadData>? {
        return downloads
    }

    override fun onBind(intent: Intent): IBinder {
        bound = true
        return binder
    }

    /**
     * Without a run in progress, the queue and service go too; an active run keeps going unbound.
     */
    override fun onUnbind(intent: Intent): Boolean {
        bound = false
        listener = null
        if (currentIndex == -1) {
            downloads = null
            stopService()
        }
        return super.onUnbind(intent)
    }

    /**
     * The item stays at currentIndex so playDownload can restart it; the button switches to play.
     */
    fun pauseDownload() {
        val cachingSize = downloads?.size ?: return
        if (currentIndex < 0 || cachingSize <= currentIndex) return
        val data = downloads!![currentIndex]
        data.stop()

        startForeground(notificationId, buildProgressNotification(data.displayName, data.destPath,
                Math.round(data.downloadedBytes * 100f / data.totalBytes), false))
    }

    /**
     * Restarts the active item whatever its state, unlike startCurrentDownload, which only starts
     * idle items.
     */
    fun playDownload() {
        val downloads = downloads


        if (downloads == null || downloads.size <= currentIndex) return

        val data = downloads[currentIndex]
        data.listener = this
        data.download()

        startForeground(notificationId, buildProgressNotification(data.displayName, data.destPath,
                Math.round(data.downloadedBytes * 100f / data.totalBytes), true))
    }

    fun stopService() {
        stopForeground(true)
        stopSelf()
    }

    /**
     * Actions come from addDownloads and the notification buttons. Close removes the active item;
     * pause and play report the new state under the current index. START_NOT_STICKY: after the
     * process is killed the service is not recreated, and the static queue is gone with the
     * process.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action

        action?.let {
            when (action) {
                DownloadingService.downloadsAction -> resumeDownloads()
                "io.landaria.player.action.close" -> {
                    val position = currentIndex
                    removeDownload(position)
                    listener?.onItemRemoved(position)
                }
                "io.landaria.player.action.pause" -> {
                    pauseDownload()
                    listener?.onItemStateChanged(DownloadData.STATE_STOPPED, currentIndex)
                }
                "io.landaria.player.action.play" -> {
                    playDownload()
                    listener?.onItemStateChanged(DownloadData.STATE_DOWNLOADING, currentIndex)

                }

            }
        }
        return Service.START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        bound = false
    }

    companion object {
        val viewAction = "view_downloads"
        val downloadsAction = "act_downloads"
        val notificationId = 972
        val updateInterval = 500L

        /**
         * Static so addDownloads can fill it without a service instance.
         */
        @Volatile
        private var downloads: ArrayList<DownloadData>? = null
        @Volatile
        var currentIndex = -1

        /**
         * Low importance with lights and vibration off keeps frequent progress updates quiet.
         */
        fun createNotificationChannel(context: Context): NotificationChannel? {
            if (Build.VERSION.SDK_INT >= 26) {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val channel = NotificationChannel("channel.download", context.getString(R.string.download_manager),
                        NotificationManager.IMPORTANCE_LOW)
                channel.enableLights(false)
                channel.enableVibration(false)
                notificationManager.createNotificationChannel(channel)
                return channel
            }
            return null
        }

        /**
         * With modeCovert true the given state is returned as is; otherwise a new BaseState keeps
         * only its pluginId.
         */
        fun toPlaybackState(state: AbsState<*>,
                            modeCovert: Boolean): BaseState {
            val newState: BaseState
            if (modeCovert) {
                newState = state
            } else {
                newState = BaseState(6, null, state.pluginId)
            }
            return newState
        }

        /**
         * Removes two fixed substrings case-insensitively and trims; applied to the album tag read
         * from the downloaded file.
         */
        fun String.cleanTags(): String {
            return this.replace("zaycev.net", "", true)
                    .replace("zaycev", "", true)
                    .trim()
        }

        /**
         * Decrypts the temp file's tags, writes title, artist and album into it, then copies it to
         * newPath if the paths differ and deletes the old file. A failed copy returns null and
         * leaves the temp file. The track is added to playlistDB only when tempFile is false and
         * no media scan is running.
         */
        fun saveTrackFile(audio: AbsAudio, newPath: String, oldFile: File,
                          tempFile: Boolean): String? {
            val oldPath = oldFile.absolutePath
            val tagEncData = TagEncData.load(oldPath)
            tagEncData.decryptTags()
            audio.setAlbum(tagEncData.album?.cleanTags())
            MainActivity.writeTitleArtistAlbum(oldPath, audio.artistName, audio.artist2 ?: "", audio.album
                    ?: "", audio.albumArt)
            if (oldPath != newPath) {
                val newFile = File(newPath)
                val result = NeoFile.copyFile(oldFile, newFile)
                if (!result) return null
                oldFile.delete()
            }
            if (!MediaScanner.isScanning() && !tempFile) {
                val intags = MainActivity.readYearAndTrack(newPath)
                playlistDB().insertTrack(newPath, FileUtils.getParentPath(newPath)!!,
                        audio.album, audio.artist2, audio.artist, audio.artistName, audio.size,
                        audio.duration, intags[0], intags[1])
            }
            return newPath
        }

        /**
         * Uses the active queue item's stateToSave; with no queue or a null stateToSave,
         * PlayingService.currentState is used.
         */
        fun saveAudioWithCurrentState(audio: AbsAudio, newPath: String) {
            val saveState = downloads?.get(currentIndex)?.stateToSave
                    ?: PlayingService.currentState
            storeAudio(audio, newPath, saveState)
        }

        /**
         * Tells the plugin owning the state that the audio now lives at newPath.
         */
        fun storeAudio(audio: AbsAudio, newPath: String, state: BaseState) {
            App.pluginController.findPlugin(state.pluginId).onAudioPathChanged(audio, newPath, state)
        }

        /**
         * tempFile is the negation of FileUtils.isShortExtension(newPath), which decides whether
         * saveTrackFile registers the track.
         */
        fun finishSave(audio: AbsAudio, newPath: String, localTempFilePath: File, streamMode: Boolean, ifCoverNotSaved: () -> Unit) {
            val savedPath = DownloadingService.saveTrackFile(audio, newPath, localTempFilePath,
                    tempFile = !FileUtils.isShortExtension(newPath))

            if (savedPath == null) {
                if (streamMode) {
                    App.handler.post { ToastHelper.showText("Error to save cache") }
                }
            } else {
                saveAudioWithCurrentState(audio, savedPath)

                // A cover stored for the track already goes into the saved file's tags.
                val storedCover = CoverUtils.getTitleCoverPath(audio)?.let { Uri.parse(it).path }
                if (storedCover != null) CoverUtils.saveCoverToTag(storedCover, audio, false)
                var coverSet = false
                // No stored cover: a lookup runs only when PlayingService says one is needed, and
                // an IOException counts as not set.
                if (storedCover == null) {
                    // Otherwise the cover is looked up now; CoverLoadTask writes it into the tags.
                    coverSet = PlayingService.isCoverDownloadNeeded(audio) &&
                            try { CoverLoadTask(audio).call() != null } catch (e: IOException) { false }
                    if (coverSet) {
                        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.reload_image"))
                    } else {
                        App.handler.post { ifCoverNotSaved() }
                    }
                }

                // Reached with a stored cover or a failed lookup, so each successful save posts
                // exactly one of reload_image or downloaded.
                if (!coverSet) {
                    App.handler.post {
                        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.downloaded"))
                    }
                }
            }
        }

        /**
         * The caller's list becomes the queue itself on the first batch, starting at index 0.
         * Later batches are appended; if the run had ended, the index jumps to the first new item.
         * Example: 4 old plus 2 new gives size 6 and index 6 - 2 = 4.
         */
        fun addDownloads(datas: ArrayList<DownloadData>) {
            if (downloads == null) {
                currentIndex = 0
                downloads = datas
                App.instance.startService(Intent(App.instance, DownloadingService::class.java).setAction(downloadsAction))
            } else {
                downloads!!.addAll(datas)
                if (currentIndex == -1) {
                    currentIndex = downloads!!.size - datas.size
                    App.instance.startService(Intent(App.instance, DownloadingService::class.java).setAction(downloadsAction))
                }
            }
        }
    }
}
