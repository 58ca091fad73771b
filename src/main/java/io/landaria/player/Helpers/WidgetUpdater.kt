/*
 * Keeps the app's home-screen widgets in step with playback by listening to player events as a
 * reporter and pushing RemoteViews through AppWidgetManager. Track and metadata changes go through
 * updateWidgets, which rebuilds each widget class's whole layout from that class's own
 * WidgetPrefData. Loop, shuffle and play-state changes send partial updates that redraw a single
 * control and leave the rest of the widget alone. While playback runs, a background thread
 * refreshes progress on the 4x2 and 4x1_1 widgets every UPDATE_INTERVAL milliseconds.
 * updateWidgets and setPlaying start or stop that thread from the current play state, and it ends
 * itself once neither class has placed instances.
 */
package io.landaria.player.Helpers

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.widget.RemoteViews

import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Services.PlayingService
import io.landaria.player.Services.ReporterGroup
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Widgets.AbstractProgressWidget
import io.landaria.player.Widgets.AbstractWidget
import io.landaria.player.Widgets.Widget3x1
import io.landaria.player.Widgets.Widget3x3
import io.landaria.player.Widgets.Widget4x1_1
import io.landaria.player.Widgets.Widget4x1_2
import io.landaria.player.Widgets.Widget4x2

/**
 * Milliseconds between progress refreshes, since the value is passed to Thread.sleep.
 */
const val UPDATE_INTERVAL = 850

class WidgetUpdater(pref: SharedPreferences, val context: Context) : ReporterGroup.NoOpReporter() {

    /**
     * Each WidgetPrefData is keyed by its widget class's simple name, so every class keeps its own
     * settings in the shared preferences; onWidgetNameChanged reloads them one class at a time.
     */
    private val widget4x1_1Pref = WidgetPrefData(pref, Widget4x1_1::class.java.simpleName)
    private val widget4x1_2Pref = WidgetPrefData(pref, Widget4x1_2::class.java.simpleName)
    private val widget4x2Pref = WidgetPrefData(pref, Widget4x2::class.java.simpleName)
    private val widget3x3Pref = WidgetPrefData(pref, Widget3x3::class.java.simpleName)
    private val widget3x1Pref = WidgetPrefData(pref, Widget3x1::class.java.simpleName)

    private val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)

    /**
     * Holds the progress thread. A null or dead thread means none is running, and
     * startProgressThread relies on that check before it makes a new one.
     */
    private var updateThread: Thread? = null

    /**
     * Used only when updateWidgets gets a null track. With index 5 and count 5 the index is past
     * the list, so the audio is restored from saved playback state; with index 2 and count 5 it is
     * the service list's item 2.
     */
    private fun pickAudio(index: Int, count: Int) = if (index >= count) {
        PlaybackStateHelper.restoreCurrentAudio(App.preferences)
    } else PlayingService.audios.getItem(index)

    private fun partialUpdateWidget(
            widgetClass: Class<out AbstractWidget>,
            layout: Int,
            appContext: Context) {

        val widgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, widgetClass))

        if (widgetIds.isNotEmpty()) {
            val remoteViews = RemoteViews(appContext.packageName, layout)
            // Redraws only the loop button on widgets that are already placed. A class with no
            // instances costs no RemoteViews.
            AbstractWidget.bindLoopButton(remoteViews)
            appWidgetManager.partiallyUpdateAppWidget(widgetIds, remoteViews)
        }
    }

    private fun partialUpdateWidgetAlt(
            widgetClass: Class<out AbstractWidget>,
            layout: Int,
            appContext: Context) {

        val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(appContext, widgetClass))

        if (appWidgetIds.isNotEmpty()) {
            val remoteViews = RemoteViews(appContext.packageName, layout)
            // Same as partialUpdateWidget, but draws the shuffle button instead of the loop button.
            AbstractWidget.bindShuffleButton(remoteViews)
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, remoteViews)
        }
    }

    private fun startProgressThread() {
        // Returns early while a thread is still alive, so repeated calls from updateWidgets and
        // setPlaying never stack several progress loops.
        if (updateThread != null && updateThread!!.isAlive)
            return
        updateThread = Thread(object : Runnable {
            override fun run() {
                // Both flags start true so the loop body runs at least once. Each pass then resets
                // them from whether that class currently has placed widgets.
                var widget4x2 = true
                var widget4x1 = true
                while (widget4x2 || widget4x1) {
                    val ids4x2 = appWidgetManager.getAppWidgetIds(
                            ComponentName(context, Widget4x2::class.java))
                    widget4x2 = ids4x2.isNotEmpty()
                    if (widget4x2) {
                        // A fresh RemoteViews of the same layout sent as a partial update touches
                        // only the progress views bound here, leaving the title, art and buttons
                        // as the last full update set them.
                        val remoteViews = RemoteViews(context.packageName,
                                R.layout.widget_4_2_layout)
                        AbstractProgressWidget.bindProgress(remoteViews,
                                widget4x2Pref)
                        appWidgetManager.partiallyUpdateAppWidget(ids4x2,
                                remoteViews)
                    }

                    val ids4x1 = appWidgetManager.getAppWidgetIds(
                            ComponentName(context, Widget4x1_1::class.java))
                    widget4x1 = ids4x1.isNotEmpty()
                    if (widget4x1) {
                        val remoteViews = RemoteViews(context.packageName,
                                R.layout.widget_4_1_1_layout)
                        AbstractProgressWidget.bindProgress(remoteViews,
                                widget4x1_1Pref)
                        appWidgetManager.partiallyUpdateAppWidget(ids4x1,
                                remoteViews)
                    }

                    // When neither class has instances the loop ends without sleeping, so removing
                    // the last such widget stops the refreshing within one interval.
                    if (!widget4x1 && !widget4x2)
                        break

                    // The sleep is where stopProgressThread's interrupt takes effect. An interrupt
                    // raised while the body runs makes the next sleep throw at once, and the
                    // thread returns without reaching the cleanup call below.
                    try {
                        Thread.sleep(UPDATE_INTERVAL.toLong())
                    } catch (ex: InterruptedException) {
                        return
                    }

                }

                // Reached only through the break. It clears updateThread so the next
                // startProgressThread builds a new thread.
                stopProgressThread()
            }
        })
        updateThread!!.start()
    }

    private fun stopProgressThread() {
        // With no thread, ?. skips the interrupt and the field simply stays null.
        updateThread?.interrupt()
        updateThread = null
    }

    /**
     * Full update of every placed widget class. Unlike the partial updates, it replaces all
     * content, including title, art and buttons. art may be null, as onAudioChanged passes it.
     */
    fun updateWidgets(track: AbsAudio?, size: Int, index: Int, art: Bitmap?) {
        val audio = track ?: pickAudio(index, size)

        val ids4x2 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x2::class.java))
        val widget4x2 = ids4x2.isNotEmpty()
        if (widget4x2) {
            val remoteViews = Widget4x2.buildViews(context, widget4x2Pref,
                    audio, index, size, art)
            appWidgetManager.updateAppWidget(ids4x2,
                    remoteViews)
        }

        val widgets = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x1_1::class.java))
        val widget4x1 = widgets.isNotEmpty()
        if (widget4x1) {
            val remoteViews = Widget4x1_1.buildViews(context, widget4x1_1Pref,
                    audio, index, size, art)

            appWidgetManager.updateAppWidget(widgets,
                    remoteViews)
        }
        AppLogger.warn("widget: updateAppWidget $widgets")

        val ids4x1_2 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x1_2::class.java))
        val widget4x1_22 = ids4x1_2.isNotEmpty()
        if (widget4x1_22) {
            val remoteViews = Widget4x1_2.buildViews(context, widget4x1_2Pref,
                    audio, index, size, art)
            appWidgetManager.updateAppWidget(ids4x1_2,
                    remoteViews)
        }

        val ids3x1 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget3x1::class.java))
        val widget3x1 = ids3x1.isNotEmpty()
        if (widget3x1) {
            val remoteViews = Widget3x1.buildViews(context, widget3x1Pref,
                    audio, index, size, art)
            appWidgetManager.updateAppWidget(ids3x1,
                    remoteViews)
        }

        val ids3x3 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget3x3::class.java))
        val widget3x3 = ids3x3.isNotEmpty()
        if (widget3x3) {
            val remoteViews = Widget3x3.buildViews(context, widget3x3Pref,
                    audio, index, size, art)
            appWidgetManager.updateAppWidget(ids3x3,
                    remoteViews)
        }


        // The progress thread runs only while playing and only if a 4x2 or 4x1_1 widget is placed,
        // since these are the only progress layouts it refreshes. A paused player stops the thread
        // whatever widgets exist.
        if (PlayingService.isPlaying) {
            if (widget4x1 || widget4x2) {
                startProgressThread()
            }
        } else {
            stopProgressThread()
        }
    }

    /**
     * Only the 4x2, 4x1_1 and 4x1_2 classes get the loop redraw. The loop argument is not passed
     * on, because bindLoopButton receives only the views.
     */
    override fun onLoopChanged(loop: Loop) {
        // Update widgets
        partialUpdateWidget(Widget4x2::class.java, R.layout.widget_4_2_layout, context)
        partialUpdateWidget(Widget4x1_1::class.java, R.layout.widget_4_1_1_layout, context)
        partialUpdateWidget(Widget4x1_2::class.java, R.layout.widget_4_1_2_layout, context)
    }

    override fun onAudioChanged(
            localAudio: AbsAudio,
            index: Int,
            size: Int,
            reset: Boolean,
            fromNotification: Boolean,
            seek: Boolean) {
        // Changes flagged as coming from the notification skip the redraw. Otherwise a full update
        // runs with null art, and cover art reaches the widgets only through onAudioMetadata.
        if (!fromNotification)
            updateWidgets(localAudio, size, index, null)
    }

    /**
     * Same full rebuild as onAudioChanged but with the cover art. message and colors are not used
     * here.
     */
    override fun onAudioMetadata(
            track: AbsAudio,
            index: Int,
            reset: Boolean,
            size: Int,
            art: Bitmap?,
            message: String?,
            colors: ColorUtils.CoverColors?) {
        AppLogger.warn("onChangeTrack -> Widget")
        updateWidgets(track, size, index, art)
    }

    /**
     * Compares the name with each class's widgetName and reloads only that class's prefs from
     * App.preferences. An unmatched name changes nothing, and the reloaded values appear at the
     * next build or bind.
     */
    fun onWidgetNameChanged(wname: String) {
        when (wname) {
            Widget4x1_1.widgetName -> widget4x1_1Pref.load(App.preferences)
            Widget4x2.widgetName -> widget4x2Pref.load(App.preferences)
            Widget4x1_2.widgetName -> widget4x1_2Pref.load(App.preferences)
            Widget3x1.widgetName -> widget3x1Pref.load(App.preferences)
            Widget3x3.widgetName -> widget3x3Pref.load(App.preferences)
        }

    }

    /**
     * Mirrors onLoopChanged for the shuffle button on the same three classes. The shuffle value
     * itself is not passed on.
     */
    override fun onShuffleChanged(shuffle: Boolean) {
        partialUpdateWidgetAlt(Widget4x2::class.java, R.layout.widget_4_2_layout, context)
        partialUpdateWidgetAlt(Widget4x1_1::class.java, R.layout.widget_4_1_1_layout, context)
        partialUpdateWidgetAlt(Widget4x1_2::class.java, R.layout.widget_4_1_2_layout, context)
    }

    /**
     * Progress is drawn by the thread's own polling, so the service's progress reports are
     * ignored.
     */
    override fun onProgressUpdate(isPlaying: Boolean, duration: Int, bufferPercent: Int, bitrate: Int, sampleRate: Int) = Unit

    override fun onTrackChanged(isPlaying: Boolean, oldTrack: AbsAudio?, selectedNewTrack: Boolean) =
            setPlaying(isPlaying)

    /**
     * Only the start of buffering redraws; setPlaying then reads the state from
     * PlayingService.isPlaying through its default argument. The end of buffering does nothing
     * here.
     */
    override fun onBufferingChanged(buffering: Boolean) {
        if (buffering)
            setPlaying()
    }

    /**
     * Shows every play button as not playing and, because isPlaying is false, stops the progress
     * thread.
     */
    override fun onDestroy() =
            setPlaying(false)

    /**
     * Redraws only the play button on all five classes through partial updates, so everything else
     * on each widget stays as it was. The default argument takes the service's current play state.
     */
    fun setPlaying(isPlaying: Boolean = PlayingService.isPlaying) {
        val ids4x2 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x2::class.java))
        val widget4x2 = ids4x2.isNotEmpty()
        if (widget4x2) {
            // Set the buttons image
            val views = RemoteViews(context.packageName, R.layout.widget_4_2_layout)
            AbstractWidget.bindPlayButton(views, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(ids4x2, views)
        }

        val ids4x1 = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x1_1::class.java))
        val widget4x1 = ids4x1.isNotEmpty()
        if (widget4x1) {
            val views = RemoteViews(context.packageName, R.layout.widget_4_1_1_layout)
            AbstractWidget.bindPlayButton(views, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(ids4x1, views)
        }

        // The last three classes reuse ids and widgetEnabled. Only the 4x2 and 4x1_1 results are
        // kept in their own values, because the thread decision below needs them.
        var ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget4x1_2::class.java))
        var widgetEnabled = ids.isNotEmpty()
        if (widgetEnabled) {
            val views = RemoteViews(context.packageName, R.layout.widget_4_1_2_layout)
            AbstractWidget.bindPlayButton(views, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(ids, views)
        }

        ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget3x1::class.java))
        widgetEnabled = ids.isNotEmpty()
        if (widgetEnabled) {
            val views = RemoteViews(context.packageName, R.layout.widget_3_1_layout)
            AbstractWidget.bindPlayButton(views, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(ids, views)
        }

        ids = appWidgetManager.getAppWidgetIds(
                ComponentName(context, Widget3x3::class.java))
        widgetEnabled = ids.isNotEmpty()
        if (widgetEnabled) {
            val views = RemoteViews(context.packageName, R.layout.widget_3_3_layout)
            AbstractWidget.bindPlayButton(views, isPlaying)
            appWidgetManager.partiallyUpdateAppWidget(ids, views)
        }

        // Same start or stop rule as at the end of updateWidgets, driven by the isPlaying argument
        // rather than the service flag.
        if (isPlaying) {
            if (widget4x1 || widget4x2) {
                startProgressThread()
            }
        } else
            stopProgressThread()
    }
}
