/*
 * Background WorkManager job that rescans storage, counts tracks added since the previous scan and
 * posts a notice with up to three file names and a cover. enqueueMediaCheck registers the unique
 * periodic work "media_observer" and an observer of its state. Each run goes doWork →
 * collectNewTracksInfo, which checks its preconditions, scans, and queries the track database.
 * loadCoverAndNotify then fetches the cover through Fresco before showNewTracksNotification posts
 * the notice. The same notice path is also reached from the observer when it sees a SUCCEEDED
 * result.
 */
package io.landaria.player.Helpers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.facebook.common.references.CloseableReference
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.datasource.DataSource
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.StorageUtils
import io.landaria.player.Utils.getColorCompat
import io.landaria.player.hasWritePermission
import java.util.concurrent.TimeUnit

class CheckMediaChangeWorker(context: Context, workerParams: WorkerParameters): Worker(context, workerParams) {
    override fun doWork(): Result {
        AppLogger.warn("worker: doWork is called! isMediaStoreUpdated = ${applicationContext.isMediaStoreUpdated()} isRunning = ${MediaScanner.isScanning()}")
        // Failure output carries the message under "error", which the FAILED branch in
        // enqueueMediaCheck logs.
        fun failure(error: String?): Result {
            return Result.failure(Data.Builder()
                    .putString("error", error)
                    .build())
        }

        // Only IllegalStateException becomes a failure result; collectNewTracksInfo throws it for
        // each missing precondition, and any other exception propagates out of doWork.
        return try {
            val newTracksInfo = collectNewTracksInfo(applicationContext)
            // A periodic work never reaches SUCCEEDED, so enqueueMediaCheck's observer never sees
            // this result: the run posts its notice itself, as MediaStoreObserver does.
            if (newTracksInfo.amount > 0) {
                loadCoverAndNotify(newTracksInfo.cover, newTracksInfo.amount, newTracksInfo.info, applicationContext)
            }

            // The success output uses the same keys that the SUCCEEDED branch reads back.
            Result.success(Data.Builder()
                    .putInt("amount", newTracksInfo.amount)
                    .putString("cover", newTracksInfo.cover)
                    .putString("info", newTracksInfo.info)
                    .build())
        } catch (e: IllegalStateException) {
            failure(e.message)
        }
    }

    /**
     * amount counts every newly added row, info holds at most three file names, and cover is the
     * first cover path found, or null if none was found.
     */
    class MediaChangeInfo(val amount: Int, val info: String, val cover: String?)

    companion object {

        /**
         * The last scan's time in seconds (MediaScanner stores it): tracks whose date_added is
         * greater count as new. Before any scan, 0 counts every track.
         */
        fun getLastAddedTime(): Long {
            return App.preferences.getLong(AbsMainActivity.oldScanTimeKey, 0L)
        }

        /**
         * Uses the same unique name that enqueueMediaCheck registers.
         */
        fun cancelMediaObserver(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork("media_observer")
        }

        fun showNewTracksNotification(context: Context, bitmap: Bitmap?, amount: Int, info: String?) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val builder: Notification.Builder
            // From API 26 a notification channel is required; this one has low importance, no
            // lights, no vibration and no sound, and creating it again with the same id does not
            // add a second channel.
            if (Build.VERSION.SDK_INT >= 26) {
                val channelName = ResourceUtils.getStringById(R.string.s_download)
                val channel = NotificationChannel("channel.download", channelName, NotificationManager.IMPORTANCE_LOW)
                channel.enableLights(false)
                channel.enableVibration(false)

                notificationManager.createNotificationChannel(channel)
                builder = Notification.Builder(context, channel.id)
                builder.setSound(null)
            } else {
                builder = Notification.Builder(context)
            }

            builder.setOngoing(false)

            builder.setContentTitle("$amount were added to your library")
            builder.setContentText(info)
            builder.setLargeIcon(bitmap)

            if (Build.VERSION.SDK_INT >= 21) builder.setColor(context.getColorCompat(R.color.accent))
            builder.setSmallIcon(R.drawable.ic_notification_16)
            builder.setAutoCancel(true)

            // open library
            val intent = Intent(context, MainActivity::class.java).apply {
                action = "io.landaria.player.action.play_recently_added"
            }

            // Request code 11 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its
            // intent on each notice.
            builder.setContentIntent(PendingIntent.getActivity(context,
                    11, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            if (Build.VERSION.SDK_INT >= 21) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC)
            }

            @Suppress("DEPRECATION")
            notificationManager.notify(29481, builder.notification)
        }

        /**
         * With no cover, the notice is posted at once without an icon. Otherwise the cover is
         * decoded as a square of the screen's long side, and the notice is posted from the
         * callback on the AsyncTask pool, without an icon if decoding fails.
         */
        fun loadCoverAndNotify(cover: String?, amount: Int, newTracksInfo: String?, context: Context) = if (cover.isNullOrEmpty()) {
            showNewTracksNotification(context, null, amount, newTracksInfo)
        } else {
            val size = ResourceUtils.getScreenLongSide()
            val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(cover))
                    .setResizeOptions(ResizeOptions.forSquareSize(size))
                    .build()

            Fresco.getImagePipeline().run {
                fetchDecodedImage(imageRequest, null)
            }.subscribe(object : BaseBitmapDataSubscriber() {
                override fun onNewResultImpl(bitmap: Bitmap?) {
                    showNewTracksNotification(context, bitmap, amount, newTracksInfo)
                }

                override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
                    showNewTracksNotification(context, null, amount, newTracksInfo)
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR)
        }

        fun collectNewTracksInfo(applicationContext: Context): MediaChangeInfo {
            // Each check throws IllegalStateException, which doWork turns into a failure; a scan
            // already in progress counts as a failed check.
            if (!applicationContext.hasWritePermission())
                throw IllegalStateException("Don't have write permission")

            if (!applicationContext.isMediaStoreUpdated())
                throw IllegalStateException("Media storage is not updated")

            if (!FileUtils.isExternalStorageMounted)
                throw IllegalStateException("Memory is not available")

            if (MediaScanner.isScanning())
                throw IllegalStateException("Already running")


            AppLogger.warn("worker: start scanning")

            // This is read before scanSafe, which stores the new scan time under the same key, so
            // the query below compares against the previous scan's time.
            val lastAddedTime = getLastAddedTime()

            StorageUtils.clearCache()

            MediaScanner().scanSafe()

            AppLogger.warn("worker: start querying covers. all tracks count = ${playlistDB().db.query("alltracks", null, null,
                null, null, null, null).use {
                it.count
            }}")

            // New rows come newest first, selected by date_added greater than the stored time
            // bound as a string argument.
            return playlistDB().db.query("alltracks", arrayOf("_data", "album", "artist", "title"), "date_added > ?",
                arrayOf(lastAddedTime.toString()), null, null, "date_added desc")
                    .use { cursor ->
                        val amount = cursor.count

                        var sliceInfo = ""
                        var cover: String? = null
                        // Names come from at most three rows, and only while info is shorter than
                        // 200 characters, but reading goes on until a cover path is found. For
                        // rows A, B and C without a cover and D with one, info is "A, B, C" and
                        // the cover is D's. Row E then breaks out, because cover is set and i is
                        // 3.
                        if (cursor.moveToFirst()) {
                            var i = 0
                            do {
                                val path = cursor.getString(0)
                                val album = cursor.getString(1)
                                val artist = cursor.getString(2)
                                val title = cursor.getString(3)

                                if (cover.isNullOrEmpty()) {
                                    cover = CoverUtils.getCoverPath(artist, title, album, path, 1)
                                } else if (i >= 3) {
                                    break
                                }

                                if (i < 3 && sliceInfo.length < 200) {
                                    if (sliceInfo.isNotEmpty()) sliceInfo += ", "
                                    sliceInfo += FileUtils.getFileName(path)
                                    i++
                                }
                            } while (cursor.moveToNext())
                        }

                        AppLogger.warn("worker: finish querying covers amount = $amount, info = $sliceInfo")
                        MediaChangeInfo(amount, sliceInfo, cover)
                    }
        }

        /**
         * Blocks on the WorkInfo future, then returns if the unique work is already enqueued or
         * running, so repeated calls neither re-enqueue it nor add another observer.
         */
        fun enqueueMediaCheck(context: Context) {
            AppLogger.warn("worker: startCheckMediaWork is called. hasWritePerm = ${context.hasWritePermission()}")
            val workManager = WorkManager.getInstance(context)

            for (workInfo in workManager.getWorkInfosForUniqueWork("media_observer").get()) {
                if (workInfo.state == WorkInfo.State.ENQUEUED || workInfo.state == WorkInfo.State.RUNNING) {
                    AppLogger.warn("worker: is already started state = ${workInfo.state.name}")
                    return
                }
            }

            // Without write permission, nothing is scheduled.
            if (context.hasWritePermission()) {
                val constraints = Constraints.Builder()
                        .addContentUriTrigger(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true)
                        .build()
                // 15 minutes is the shortest interval WorkManager accepts for periodic work.
                val checkChangesWorkRequest = PeriodicWorkRequest.Builder(CheckMediaChangeWorker::class.java,
                        15, TimeUnit.MINUTES)
                        .addTag("media_observer")
                        .setConstraints(constraints)
                        .build()

                // KEEP leaves an existing work with this name untouched.
                workManager.enqueueUniquePeriodicWork("media_observer", ExistingPeriodicWorkPolicy.KEEP, checkChangesWorkRequest)

                // observeForever has no lifecycle owner, so this observer stays registered for the
                // life of the process, and only the first WorkInfo in the list is examined.
                workManager.getWorkInfosForUniqueWorkLiveData("media_observer").observeForever(object : Observer<List<WorkInfo>> {
                    override fun onChanged(workInfos: List<WorkInfo>) {
                        workInfos.getOrNull(0)?.let { workInfo ->
                            AppLogger.warn("worker: changed state ${workInfo.state.name} workInfos = $workInfos")
                            when (workInfo.state) {
                                WorkInfo.State.SUCCEEDED -> {
                                    val data = workInfo.outputData
                                    val amount = data.getInt("amount", 0)
                                    // A zero amount posts nothing.
                                    if (amount != 0) {
                                        loadCoverAndNotify(data.getString("cover"),
                                                amount, data.getString("info"), context)
                                    }
                                }
                                WorkInfo.State.FAILED -> {
                                    AppLogger.warn("worker: failed to execute, ${workInfo.outputData.getString("error")}")
                                }
                                else -> {}
                            }
                        }
                    }
                })

            }
        }
    }
}
