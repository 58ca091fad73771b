package io.landaria.player.Helpers

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.Tasks.MediaScanner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CheckMediaChangeWorkerTest {
    private val app = App.instance

    @Before
    fun setUp() {
        // On a device WorkManager's own provider starts it; the host build merges no AAR manifest,
        // so the test starts it, running its work on the calling thread.
        val now = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(now).setTaskExecutor(now).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(now), true))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // MediaStore dates its rows itself (seconds): the old track is in at the last scan's time.
        addToMediaStore("old.mp3")
        App.preferences.edit().putLong(AbsMainActivity.oldScanTimeKey, System.currentTimeMillis() / 1000).commit()
    }

    @After
    fun tearDown() {
        // A fast scan's end starts the full one (AbsMainActivity.onScanFinished): it ends here, not in the next test.
        TrackListKit.idleUntil(200) { !MediaScanner.isScanning() }
        WorkManagerImpl.setDelegate(null)
    }

    /** Adds a track as the media scanner would, and tells the observers (the fake provider does not); gives its file name. */
    private fun addToMediaStore(name: String): String {
        val uri = app.contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, name)
            put(MediaStore.Audio.Media.TITLE, name.substringBefore('.'))
            put(MediaStore.Audio.Media.ALBUM, "Album")
            put(MediaStore.Audio.Media.ARTIST, "Artist")
            put(MediaStore.Audio.Media.DURATION, 90000)
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
        })!!
        app.contentResolver.notifyChange(uri, null)
        return app.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media.DATA), null, null, null)!!
                .use { it.moveToFirst(); File(it.getString(0)).name }
    }

    private fun notice() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(29481)

    @Test
    fun theMainScreenStartsTheWatcherAndItNoticesANewTrack() {
        TrackListKit.startMain()
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("media_observer").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)

        Thread.sleep(1100)
        val newFile = addToMediaStore("new.mp3")
        TrackListKit.idleUntil { notice() != null }

        val extras = notice()!!.extras
        assertEquals("1 were added to your library", extras.getCharSequence("android.title").toString())
        assertEquals(newFile, extras.getCharSequence("android.text").toString())
    }

    private fun runTheCheck() {
        CheckMediaChangeWorker.enqueueMediaCheck(app)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("media_observer").get().single()
        // What JobScheduler does when MediaStore changes under the trigger. The first try may come
        // a millisecond before the period's start by WorkManager's clock: it then waits, so it is tried again.
        TrackListKit.idleUntil(10) { WorkManagerImpl.getInstance(app).startWork(work.id.toString()); notice() != null }
    }

    @Test
    fun theCheckRunsOnMediaStoreChangesAndPostsTheNotice() {
        Thread.sleep(1100)
        val newFile = addToMediaStore("new.mp3")
        runTheCheck()

        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, job.triggerContentUris!!.single().uri)
        assertEquals(newFile, notice()!!.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun nothingNewNoNotice() {
        runTheCheck()
        assertNull(notice())
    }

    @Test
    fun withoutTheStoragePermissionNothingIsEnqueued() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        CheckMediaChangeWorker.enqueueMediaCheck(app)
        assertEquals(emptyList<WorkInfo>(), WorkManager.getInstance(app).getWorkInfosForUniqueWork("media_observer").get())
    }
}
