package io.landaria.player.Helpers

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class CheckMediaChangeWorkerTest {
    private val app = App.instance

    @Before
    fun setUp() {
        // A scan that another test's main screen started may still run: the check would stop at "Already running".
        noScanLeft()
        // On a device WorkManager's own provider starts it; the host build merges no AAR manifest,
        // so the test starts it, running its work on the calling thread.
        val now = Executor { it.run() }
        val config = Configuration.Builder().setExecutor(now).setTaskExecutor(now).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(now), true))
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
        // MediaStore dates its rows itself (seconds): the old track is in at the last scan's time.
        addToMediaStore("old.mp3")
        App.preferences.edit().putLong(AbsMainActivity.oldScanTimeKey, System.currentTimeMillis() / 1000).commit()
    }

    /**
     * Robolectric's MediaStore, but for the playlists, which it answers with its audio rows (without
     * names, which the full scan's playlist import cannot take); a device here has none.
     */
    class DeviceMediaStore : ContentProvider() {
        private val store by lazy { Robolectric.setupContentProvider(FakeMediaProvider::class.java, "fake.media") }
        override fun onCreate() = true
        override fun getType(uri: Uri) = store.getType(uri)
        override fun insert(uri: Uri, values: ContentValues?) = store.insert(uri, values)
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = store.update(uri, values, selection, args)
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = store.delete(uri, selection, args)
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? =
                if ("playlists" in uri.pathSegments) MatrixCursor(projection) else store.query(uri, projection, selection, args, sort)
    }

    @After
    fun tearDown() {
        noScanLeft()
        WorkManagerImpl.setDelegate(null)
    }

    /** Waits for the scans to end. A scan hands its end to the main thread before its flag falls, and a fast scan's end starts the full one (AbsMainActivity.onScanFinished), so it is waited for twice. */
    private fun noScanLeft() {
        TrackListKit.idleUntil { !MediaScanner.isScanning() }
        TrackListKit.idleUntil { !MediaScanner.isScanning() }
    }

    /** MediaStore dates its rows in seconds: a track counts as new once the last scan's second is over. */
    private fun waitPastTheLastScan() {
        val scanned = App.preferences.getLong(AbsMainActivity.oldScanTimeKey, 0)
        TrackListKit.idleUntil { System.currentTimeMillis() / 1000 > scanned }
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

        noScanLeft()
        waitPastTheLastScan()
        val newFile = addToMediaStore("new.mp3")
        TrackListKit.idleUntil { notice() != null }

        val extras = notice()!!.extras
        assertEquals("1 were added to your library", extras.getCharSequence("android.title").toString())
        assertEquals(newFile, extras.getCharSequence("android.text").toString())
    }

    private fun runTheCheck() {
        CheckMediaChangeWorker.enqueueMediaCheck(app)
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("media_observer").get().single().id.toString()
        val specs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        val period = specs.getWorkSpec(id)!!.periodStartTime
        // What JobScheduler does when MediaStore changes under the trigger. The first try may come
        // a millisecond before the period's start by WorkManager's clock: it then waits, so it is tried
        // again until a run ends, which starts the next period.
        TrackListKit.idleUntil { WorkManagerImpl.getInstance(app).startWork(id); specs.getWorkSpec(id)!!.periodStartTime != period }
    }

    @Test
    fun theCheckRunsOnMediaStoreChangesAndPostsTheNotice() {
        waitPastTheLastScan()
        val newFile = addToMediaStore("new.mp3")
        runTheCheck()
        // The notice follows the cover lookup, on another thread.
        TrackListKit.idleUntil { notice() != null }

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
