/*
 * Tests home-screen widgets through Robolectric's AppWidgetManager shadow. Each test starts the
 * playing service on two tracks with OutsideControlsFixture, places widgets and reads their text
 * and image views. A button click does not change the service itself: it sends an intent, which
 * the test takes with nextCommand and delivers with command. assertBecomes then waits for the
 * widget to redraw. The settings button opens a style activity for each kind of widget, whose
 * spinner rows the tests count or change.
 */
package io.landaria.player.Widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import io.landaria.player.Activities.WPref3x1Activity
import io.landaria.player.Activities.WPref3x3Activity
import io.landaria.player.Activities.WPref4x1_1Activity
import io.landaria.player.Activities.WPref4x1_2Activity
import io.landaria.player.Activities.WPref4x2Activity
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.R
import io.landaria.player.Services.OutsideControlsFixture.assertBecomes
import io.landaria.player.Services.OutsideControlsFixture.command
import io.landaria.player.Services.OutsideControlsFixture.idleUntil
import io.landaria.player.Services.OutsideControlsFixture.nextCommand
import io.landaria.player.Services.OutsideControlsFixture.play
import io.landaria.player.Services.OutsideControlsFixture.settle
import io.landaria.player.Services.OutsideControlsFixture.stopService
import io.landaria.player.Services.PlayingService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow creates widgets of a provider class and hands back the host view that receives
     * their updates.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @After
    fun stop() = stopService()

    /**
     * Places a 4x1 (2) widget and waits for its first contents (the service builds them on an io
     * thread; the settings button is bound last).
     */
    private fun place(): View {
        val widget = widgets.getViewFor(widgets.createWidget(Widget4x1_2::class.java, R.layout.widget_4_1_2_layout))
        idleUntil { widget.findViewById<View>(R.id.ivSettings).hasOnClickListeners() }
        settle()
        return widget
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * createdFromResId gives the resource id the drawable came from, so icons are compared by id
     * rather than by bitmap.
     */
    private fun View.imageRes(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Clicks the widget's settings button, checks it opens the style screen screenClass, starts
     * that screen and returns its rows.
     */
    private fun openStyleScreen(widget: View, screenClass: Class<out Activity>): List<View> {
        widget.click(R.id.ivSettings)
        settle()
        // nextStartedActivity takes the intent the click started. Building the screen from that
        // same intent passes it the intent's extras.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(screenClass.name, started.component!!.className)
        val screen = Robolectric.buildActivity(screenClass, started).setup().get()
        // Expects the content's first child to be a ScrollView around one ViewGroup whose children
        // are the rows. Either cast fails on any other layout.
        val list = (screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ScrollView).getChildAt(0) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun aWidgetShowsTheCurrentTrackAndItsButtonsSendTheServiceActions() {
        val service = play(app, 2)
        val widget = place()
        assertBecomes("Tune 1") { widget.text(R.id.tvTitle) }
        assertEquals("Band 1", widget.text(R.id.artistTv))
        assertEquals("Disc 1", widget.text(R.id.albumTv))

        widget.click(R.id.ivPrevious)
        // The click only sends the intent. Delivering the next command below is what moves the
        // title from Tune 1 to Tune 2.
        assertEquals("io.landaria.player.action.previous", nextCommand(app)!!.action)
        widget.click(R.id.ivPlay)
        assertEquals("io.landaria.player.action.play", nextCommand(app)!!.action)
        widget.click(R.id.ivNext)
        val next = nextCommand(app)!!
        assertEquals("io.landaria.player.action.next", next.action)

        command(service, next)
        assertBecomes("Tune 2") { widget.text(R.id.tvTitle) }
    }

    @Test
    fun withoutTheServiceAWidgetShowsTheLastPlayedTrack() {
        val service = play(app, 2)
        // The service moves to track 2 before any widget exists, so the widget must read the
        // current track when it is placed.
        command(service, Intent("io.landaria.player.action.next"))

        val widget = place()
        assertBecomes("Tune 2") { widget.text(R.id.tvTitle) }
        assertEquals("Band 2", widget.text(R.id.artistTv))
    }

    @Test
    fun shuffleAndLoopButtonsReachTheServiceAndTheirIconsFollow() {
        val service = play(app, 2)
        val widget = place()
        // The grey shuffle icon means shuffle is off while playback starts.
        assertEquals(R.drawable.ic_player_shuffle_grey2, widget.imageRes(R.id.ivShuffle))

        widget.click(R.id.ivShuffle)
        command(service, nextCommand(app)!!)
        assertTrue(PlayingService.isShuffle)

        widget.click(R.id.ivLoop)
        command(service, nextCommand(app)!!)
        assertEquals(Loop.List, PlayingService.loop)

        // The buttons alone are patched with partial updates, which Robolectric's widget host does
        // not apply; a full update (as placing another widget asks for) shows both modes.
        place()
        assertEquals(R.drawable.ic_player_repeat, widget.imageRes(R.id.ivLoop))
        assertEquals(R.drawable.ic_shuffle_white2, widget.imageRes(R.id.ivShuffle))
    }

    @Test
    fun theSettingsButtonOpensTheStyleScreenWhoseSavedLinesTheWidgetShows() {
        play(app, 2)
        val widget = place()
        val rows = openStyleScreen(widget, WPref4x1_2Activity::class.java)
        // Two spinners per line (content, font); line 0 is the artist line, 12 = title.
        rows.filterIsInstance<Spinner>()[0].setSelection(12)
        settle()
        // The last row is clicked to save. After that the artist line shows the title, Tune 1.
        rows.last().performClick()

        assertBecomes("Tune 1") { widget.text(R.id.artistTv) }
    }

    @Test
    fun everyKindOfWidgetShowsTheTrackInItsLayoutAndOpensItsOwnStyleScreen() {
        play(app, 2)
        val kinds = mapOf(Widget3x1::class.java to R.layout.widget_3_1_layout, Widget3x3::class.java to R.layout.widget_3_3_layout,
                Widget4x1_1::class.java to R.layout.widget_4_1_1_layout, Widget4x2::class.java to R.layout.widget_4_2_layout)
        // The style screen of each kind, and the text lines it styles (two spinners each).
        val screens = listOf(WPref3x1Activity::class.java to 2, WPref3x3Activity::class.java to 2,
                WPref4x1_1Activity::class.java to 3, WPref4x2Activity::class.java to 5)
        // All four kinds are placed at once. Map keys keep insertion order, so zipping with
        // placed, and placed with screens, pairs each widget with its own kind and style screen.
        val placed = kinds.map { (kind, layout) -> widgets.getViewFor(widgets.createWidget(kind, layout)) }
        for ((widget, kind) in placed.zip(kinds.keys)) {
            assertTrue(kind.simpleName, idleUntil { widget.findViewById<View>(R.id.ivSettings).hasOnClickListeners() })
            assertEquals(kind.simpleName, "Band 1", widget.text(R.id.artistTv))
            assertEquals(kind.simpleName, "Disc 1", widget.text(R.id.albumTv))
        }
        for ((widget, screen) in placed.zip(screens)) {
            // Each style screen has two spinners per text line, so 2, 2, 3 and 5 lines give 4, 4,
            // 6 and 10 spinners.
            assertEquals(screen.first.simpleName, 2 * screen.second, openStyleScreen(widget, screen.first).filterIsInstance<Spinner>().size)
        }
        // The last widget placed is the 4x2 kind, which also shows the title and the total time of
        // track 1, "02:00".
        val large = placed.last()
        assertEquals("Tune 1", large.text(R.id.tvTitle))
        assertEquals("02:00", large.text(R.id.tvTotalTime))
    }
}
