/*
 * Robolectric tests of the now-playing panel's cover pager, each run on a PanelFixture queue of
 * silent tracks and the PlayingService the fixture creates. Moving the pager or changing the list
 * only starts the service with intents. So the tests either hand those intents on with
 * deliverCommands or read them straight from the shadow's started-service queue. One test also
 * writes an image beside a track and posts reload_image on the process-wide EventBus, then polls
 * until the page shows it. Each test closes its fixture through use, so the activity and service
 * end before the next test.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.plugin.DataSource
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CoverPagesTest {

    @Test
    fun swipingToAnotherCoverPlaysItsTrack() {
        PanelFixture(3).use { f ->
            f.send(Intent("io.landaria.player.action.play"))
            (f.panelView(R.id.viewPager) as ViewPager).setCurrentItem(2, true)
            // The page change only starts the service with an intent; until it is delivered, the
            // service stays on the first track.
            f.deliverCommands()
            assertEquals("Title 3", PlayingService.currentAudio!!.artistName)
            assertEquals("Title 3", f.panelTitle())
        }
    }

    /**
     * Without an image beside the track its page shows the placeholder; once one is there (a
     * cover download ends with reload_image) the page shows it. Fresco decodes in Java memory
     * here: the host has no native memory chunks.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCoverBesideTheTrackReplacesThePlaceholder() {
        val app = RuntimeEnvironment.getApplication()
        // shutDown clears the pipeline a previous test may have set up, so the buffer-memory
        // config below is the one in use.
        Fresco.shutDown()
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build())
        PanelFixture(2).use { f ->
            f.activity.playbackPanel.expand()
            f.send(Intent("io.landaria.player.action.play"))
            val panel = f.activity.playbackFragment!!
            // Looked up anew on every call rather than held, so each check reads the fragment and
            // view the page has at that moment.
            val cover = { panel.childFragmentManager.fragments.filterIsInstance<AlbumCoverFragment>().first { it.position == 0 }
                    .view!!.findViewById<ImageView>(R.id.imageAlbum)!! }
            // Activated is the placeholder state here: no cover.png exists yet beside the first
            // track.
            assertTrue(cover().isActivated)

            val image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            // The file goes into the directory of the first track's WAV, the fixture's filesDir,
            // which is the page at position 0.
            File(File(f.tracks[0].path).parent, "cover.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.reload_image"))
            // The decode does not finish within one idle, so waitFor idles and sleeps up to 250
            // times 40 ms until the placeholder flag drops and a drawable is set.
            assertTrue(f.waitFor { !cover().isActivated && cover().drawable != null })
        }
    }

    /**
     * The pages of a shorter queue move the pager back, which must not play another track.
     */
    @Test
    fun choosingAShorterListLoadsOnlyTheChosenTrack() {
        PanelFixture(5).use { f ->
            PlayingService.indexTrack = 4
            f.send(Intent("io.landaria.player.action.play"))
            // Two tracks reversed gives Title 2, Title 1; a pager on page 4 cannot stay there with
            // only pages 0 and 1.
            val other = LocalAudios(LocalState(DataSource.ItemType.ALBUM, "Album"), f.tracks.take(2).reversed())
            // Drops the intents sent so far, so only those caused by changePlaylistGlobally are
            // counted below.
            shadowOf(f.app).clearStartedServices()
            f.activity.changePlaylistGlobally(other, 0, false, false, true)
            f.idle()
            // Drains every started service intent and keeps the actions aimed at PlayingService; a
            // play or next from the pager moving back would show up here beside the single load.
            val commands = generateSequence { shadowOf(f.app).nextStartedService }
                    .filter { it.component?.className == PlayingService::class.java.name }.map { it.action }.toList()
            assertEquals(listOf("io.landaria.player.action.load"), commands)
        }
    }
}
