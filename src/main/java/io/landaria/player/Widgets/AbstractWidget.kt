/*
 * Serves as the shared AppWidgetProvider base and the set of static binders for every player
 * widget. On update it broadcasts an update action when PlayingService runs, and otherwise asks
 * WidgetHelper to refresh. Each binder writes one part of a RemoteViews: text lines, cover, button
 * icons, colours or click intents. The binders read playback state straight from PlayingService's
 * static fields. Concrete widget classes chain these binders in their own buildViews. Every
 * control click is a PendingIntent that sends an action string to PlayingService.
 */
package io.landaria.player.Widgets

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import io.landaria.player.Activities.NotifPrefActivity
import io.landaria.player.App
import io.landaria.player.Datas.WidgetPrefData
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Helpers.WidgetHelper
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.CoverUtils
import kotlin.math.min

abstract class AbstractWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // A running service gets the update action as a broadcast so it can rebuild the widgets
        // from live state. Without a running service, only WidgetHelper's widget update runs.
        if (PlayingService.isRunning) {
            val intent = Intent("io.landaria.player.action.update_widget")
            context.sendBroadcast(intent)
        } else
            WidgetHelper.updateWidgetOnly(context)
    }

    companion object {
        // Upper bound in bytes for a cover bitmap: twice the screen's pixel count
        val screenBufferSize by lazy { App.instance.run {
            // This is read once, when it is first used. Height times width does not
            // change with rotation. For example, 1920 x 1080 gives a limit of 4,147,200 bytes.
            resources.displayMetrics.run {
                heightPixels * widthPixels * 2
            }
        } }

        /**
         * Builds the PendingIntent behind a control button. The request code is the action's hash,
         * so each action has its own PendingIntent slot, and the same action shares one slot
         * across all widgets. The explicit component sends the intent to the given service
         * whatever the action string resolves to.
         */
        fun createActionIntent(context: Context, action: String, componentName: ComponentName, foreground: Boolean = true): PendingIntent {
            // From Android O on, a foreground start is needed to start a service from the
            // background. Android requires that service to call startForeground soon after it
            // starts. Passing foreground = false always takes the plain getService path.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foreground) {
                val intent = Intent(action)
                intent.component = componentName
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                PendingIntent.getForegroundService(context, action.hashCode(), intent, 0)
            } else {
                val intent = Intent(action)
                intent.component = componentName
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                PendingIntent.getService(context, action.hashCode(), intent, 0)
            }
        }

        // Shrinks the cover so it fits the byte limit and the service's maximum cover width
        fun scaleBitmap(bitmap: Bitmap?): Bitmap? {
            if (bitmap != null) {
                // Row bytes times height is the bitmap's size in memory. For example, a 2000 x
                // 2000 ARGB_8888 bitmap has 8000-byte rows and takes 16,000,000 bytes.
                var bitmapRowBytes = bitmap.rowBytes * bitmap.height
                val bitmapWidth = bitmap.width

                var newBitmapWidth = 0
                // Width is cut by the ratio of the limit to the byte size, with 20 bytes of
                // margin. With a 4,147,200-byte limit, the 16,000,000-byte bitmap above gets
                // (4,147,180 / 16,000,000) * 2000 = 518.
                if (bitmapRowBytes >= screenBufferSize) {
                    newBitmapWidth = ((screenBufferSize - 20) / bitmapRowBytes.toDouble() * bitmapWidth).toInt()
                }
                // Widths up to 10 pixels over the maximum cover size are tolerated. A wider bitmap
                // is clamped to the maximum, or to the byte-derived width if that is smaller.
                CoverUtils.maxCoverSize.let {
                    if (bitmapWidth > it + 10) {
                        newBitmapWidth = if (newBitmapWidth > 0) min(newBitmapWidth, it) else it
                    }
                }

                // A width of 0 means neither limit was hit, so the caller gets the same bitmap
                // instance back.
                return if (newBitmapWidth > 0) {
                    CoverUtils.scaleBitmap(bitmap, newBitmapWidth)
                } else
                    bitmap
            } else
                return null
        }

        // Line type 11 shows the track's position in the list
        fun formatAudioText(text: Int, audio: AbsAudio, size: Int, context: Context, index: Int): String {
            // Index is zero-based and shown one-based: index 0 in a list of 12 reads "1 <of_list>
            // 12". Every other line type is rendered by NotifPrefActivity.getLineText.
            return if (text == 11) {
                (index + 1).toString() + " " + context.getString(R.string.of_list) + " " + size
            } else
                NotifPrefActivity.getLineText(
                        text,
                        audio,
                        size,
                        index
                )
        }

        /**
         * The title and both time labels share text slot 2's size, colour and offset, so the
         * progress row always matches the title. fontDiff is added to the stored size: a stored 2
         * with an offset of 7 gives 9sp.
         */
        fun bindTitle(context: Context, views: RemoteViews, audio: AbsAudio, prefs: WidgetPrefData, index: Int, size: Int, fontDiff: Int) {
            views.setCharSequence(R.id.tvTitle, "setText", PlayingService.styleText(prefs.textBold2, prefs.textItalic2, prefs.textFont2,
                    formatAudioText(prefs.textLine2, audio, size, context, index)))
            // setTextViewTextSize only exists from Jelly Bean on. Older devices get the text and
            // colour but keep the layout's sizes.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.tvTitle, TypedValue.COMPLEX_UNIT_SP, (prefs.textSize2 + fontDiff).toFloat())
                views.setTextViewTextSize(R.id.tvCurrentTime, TypedValue.COMPLEX_UNIT_SP, (prefs.textSize2 + fontDiff).toFloat())
                views.setTextViewTextSize(R.id.tvTotalTime, TypedValue.COMPLEX_UNIT_SP, (prefs.textSize2 + fontDiff).toFloat())
            }
            views.setTextColor(R.id.tvTitle, prefs.textColor2)
            views.setTextColor(R.id.tvCurrentTime, prefs.textColor2)
            views.setTextColor(R.id.tvTotalTime, prefs.textColor2)
        }

        /**
         * Slot 0 fills artistTv and slot 1 fills albumTv. Each slot's line type chooses the
         * content, so the view names do not fix what is shown. Each slot gets its own font offset.
         */
        fun bindInfo(context: Context, views: RemoteViews, audio: AbsAudio, prefs: WidgetPrefData, index: Int, size: Int, fontDiff0: Int, fontDiff1: Int) {
            views.setCharSequence(R.id.artistTv, "setText", PlayingService.styleText(prefs.textBold0, prefs.textItalic0, prefs.textFont0,
                    formatAudioText(prefs.textLine0, audio, size, context, index)))
            views.setCharSequence(R.id.albumTv, "setText", PlayingService.styleText(prefs.textBold1, prefs.textItalic1, prefs.textFont1,
                    formatAudioText(prefs.textLine1, audio, size, context, index)))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(R.id.artistTv, TypedValue.COMPLEX_UNIT_SP, (prefs.textSize0 + fontDiff0).toFloat())
                views.setTextViewTextSize(R.id.albumTv, TypedValue.COMPLEX_UNIT_SP, (prefs.textSize1 + fontDiff1).toFloat())
            }
            views.setTextColor(R.id.artistTv, prefs.textColor0)
            views.setTextColor(R.id.albumTv, prefs.textColor1)
        }

        /**
         * When covers are hidden, the view is set to GONE and no image is set.
         */
        fun bindCover(bitmap: Bitmap?, views: RemoteViews, color: Int, coverShow: Boolean) {
            if (coverShow) {
                views.setInt(R.id.albumIcon, "setVisibility", View.VISIBLE)
                if (bitmap != null) {
                    views.setImageViewBitmap(R.id.albumIcon, bitmap)
                    // The transparent filter clears the tint the placeholder branch sets, because
                    // the same view is rebuilt on every update.
                    views.setInt(R.id.albumIcon, "setColorFilter", Color.TRANSPARENT)
                } else {
                    views.setImageViewResource(R.id.albumIcon, R.drawable.ic_player_note)
                    views.setInt(R.id.albumIcon, "setColorFilter", color)
                }
            } else
                views.setInt(R.id.albumIcon, "setVisibility", View.GONE)
        }

        fun bindLoopButton(views: RemoteViews) {
            // Any loop mode not listed falls back to the one-play icon.
            val drawable = when (PlayingService.loop) {
                Loop.List -> R.drawable.ic_player_repeat
                Loop.Track -> R.drawable.ic_player_repeat_one
                Loop.NextStop -> R.drawable.ic_player_repeat_stop
                Loop.NextList -> R.drawable.ic_player_loop_next_list
                else -> R.drawable.ic_player_one_play
            }
            views.setImageViewResource(R.id.ivLoop, drawable)
        }

        /**
         * These two actions use foreground = false, so they always go through a plain getService
         * PendingIntent.
         */
        fun bindShuffleLoopClicks(views: RemoteViews, context: Context) {
            val componentName = ComponentName(context, PlayingService::class.java)
            views.setOnClickPendingIntent(R.id.ivShuffle, createActionIntent(context, "io.landaria.player.action.shuffle", componentName, false))
            views.setOnClickPendingIntent(R.id.ivLoop, createActionIntent(context, "io.landaria.player.action.loop", componentName, false))
        }

        /**
         * Play, next and previous use the default foreground start. The settings tap opens the
         * given activity, with the class's hash as request code so each widget kind keeps its own
         * intent. The cover and the whole root share one PendingIntent that opens MainActivity.
         */
        fun bindControlClicks(views: RemoteViews, context: Context, wprefActivity: Class<*>) {
            val componentName = ComponentName(context, PlayingService::class.java)
            views.setOnClickPendingIntent(R.id.ivPlay, createActionIntent(context, "io.landaria.player.action.play", componentName))
            views.setOnClickPendingIntent(R.id.ivNext, createActionIntent(context, "io.landaria.player.action.next", componentName))
            views.setOnClickPendingIntent(R.id.ivPrevious, createActionIntent(context, "io.landaria.player.action.previous", componentName))

            val wprefIntent = Intent(context, wprefActivity)
            wprefIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            views.setOnClickPendingIntent(R.id.ivSettings, PendingIntent.getActivity(context, wprefActivity.hashCode(), wprefIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            val pendingOpenPlaying = PendingIntent.getActivity(context, 459, Intent(context, MainActivity::class.java), 0)
            views.setOnClickPendingIntent(R.id.albumIcon, pendingOpenPlaying)
            views.setOnClickPendingIntent(R.id.root, pendingOpenPlaying)
        }

        /**
         * The background's alpha goes to the root through setAlpha, while the colour is applied
         * with full alpha, so transparency is not applied twice. For example, 0x80FF0000 gives
         * alpha 128 and filter 0xFFFF0000. Only next, play and previous are tinted here; widgets
         * with loop and shuffle tint those themselves.
         */
        fun bindColors(views: RemoteViews, prefs: WidgetPrefData) {
            views.setInt(R.id.root, "setAlpha", Color.alpha(prefs.background))
            views.setInt(R.id.root, "setColorFilter", ColorUtils.withAlpha(prefs.background, 255))
            views.setInt(R.id.ivNext, "setColorFilter", prefs.icons)
            views.setInt(R.id.ivPlay, "setColorFilter", prefs.icons)
            views.setInt(R.id.ivPrevious, "setColorFilter", prefs.icons)

        }

        /**
         * Callers may pass the state explicitly. By default the live PlayingService flag is read
         * at bind time.
         */
        fun bindPlayButton(views: RemoteViews, playing: Boolean = PlayingService.isPlaying) {
            views.setImageViewResource(R.id.ivPlay, if (playing) R.drawable.ic_player_play_w else R.drawable.ic_player_pause_grey)
        }

        fun bindShuffleButton(views: RemoteViews) {
            views.setImageViewResource(R.id.ivShuffle, if (PlayingService.isShuffle) R.drawable.ic_shuffle_white2 else R.drawable.ic_player_shuffle_grey2)
        }
    }


}
