/*
 * Turns install-referrer, boot, notification-closed and home-screen widget broadcasts into actions
 * on the player's services and stored preferences. Referrer data moves in one direction:
 * handleInstallReferrer decodes the broadcast and saveReferrer writes the campaign keys to
 * App.preferences. loadReferrer, buildReferrerUrl and addStoredReferrer later read those keys back
 * to tag outgoing URLs or post parameters. Widget actions are either rebroadcast in debug mode,
 * handled inline for loop and shuffle, or forwarded to PlayingService with the "_from_widget"
 * suffix removed.
 */
package io.landaria.player.Services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import io.marketing.dialogs.PostParams
import io.landaria.player.App
import io.landaria.player.AppSettings
import io.landaria.player.Helpers.WidgetUpdater
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class CommonReceiver : BroadcastReceiver() {

    companion object {
        private val installReferrerAction = "com.android.vending.INSTALL_REFERRER"
        val utmSource = "utm_source"
        val utmMedium = "utm_medium"
        private val utmTermKey = "utm_term"
        private val utmContentKey = "utm_content"
        private val utmCampaignKey = "utm_campaign"

        /**
         * Only these five keys are ever saved, loaded or attached to requests; any other referrer
         * parameter is dropped.
         */
        private val utmKeys = arrayOf(utmSource, utmMedium, utmTermKey, utmContentKey, utmCampaignKey)

        /**
         * A key mapped to null counts as absent, so a present key is never overwritten.
         */
        fun <K, V> putIfAbsent(key: K, value: V, map: MutableMap<K, V>) {
            if (map[key] == null) {
                map[key] = value
            }
        }

        /**
         * Keys with no stored preference are left out rather than mapped to null.
         */
        fun loadReferrer(): MutableMap<String, String> {
            val result = HashMap<String, String>()
            for (key in utmKeys) {
                val value = App.preferences.getString(key, null)
                if (value != null) {
                    result[key] = value
                }
            }
            return result
        }

        /**
         * Pairs are joined with the encoded separators %26 and %3D, so the whole result is the
         * single value of one "referrer" parameter, e.g. {utm_source=x, utm_medium=app} gives
         * "referrer=utm_source%3Dx%26utm_medium%3Dapp" (HashMap order is not fixed). Values
         * themselves are not encoded, and an empty map gives null.
         */
        fun buildReferrerQuery(params: Map<String, String>): String? {
            val builder = StringBuilder()
            for (entry in params.entries) {
                val key = entry.key
                val value = entry.value
                if (value != null) {
                    if (builder.length != 0) {
                        builder.append("%26")
                    }
                    builder.append(key)
                            .append("%3D")
                            .append(value)
                }
            }
            if (builder.isEmpty()) return null
            return "referrer=$builder"
        }

        /**
         * Stored keys missing from params keep their old values, because only non-null entries are
         * written.
         */
        fun saveReferrer(params: Map<String, String>) {
            val editor = App.preferences.edit()
            for (key in utmKeys) {
                val value = params[key]
                if (value != null) {
                    editor.putString(key, value)
                }
            }
            editor.apply()
        }

        /**
         * Stored values win over the defaults of the package name and "app".
         */
        fun buildReferrerUrl(url: String): String {
            val params = loadReferrer()
            putIfAbsent(utmSource, App.instance.packageName, params)
            putIfAbsent(utmMedium, "app", params)
            val separator = if (url.contains("?")) {
                "&"
            } else {
                "?"
            }
            // The two defaults guarantee a non-empty map, so buildReferrerQuery never returns null
            // here.
            return url + separator + buildReferrerQuery(params)
        }

        fun addStoredReferrer(params: PostParams) {
            for (key in utmKeys) {
                val value = App.preferences.getString(key, null)
                if (value != null) {
                    params.addParam(key, value)
                }
            }
        }
    }

    private fun handleInstallReferrer(context: Context, intent: Intent) {
        try {
            // Forces the extras to be unparcelled so that a broken bundle fails here
            intent.extras?.containsKey(null)
        } catch (e: Exception) {
            // An unreadable extras bundle drops the whole broadcast without saving anything.
            return
        }

        val referrer = intent.getStringExtra("referrer")
        if (referrer.isNullOrEmpty()) return

        val params = try {
            // The referrer extra arrives percent-encoded once, so it must be decoded before
            // splitting on '&' and '='.
            URLDecoder.decode(referrer, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            return
        }

        val parsedMap = HashMap<String, String>()
        val parameters = params.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (parameter in parameters) {
            val parameterParts = parameter.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Pieces without a value are skipped, e.g. "utm_term=" or "utm_term", and "a=b=c"
            // keeps only "b".
            if (parameterParts.size > 1) {
                parsedMap[parameterParts[0]] = parameterParts[1]
            }
        }
        saveReferrer(parsedMap)
    }

    /**
     * Each branch returns after handling, so exactly one matching action is acted on and unknown
     * actions are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (installReferrerAction == action) {
            handleInstallReferrer(context, intent)
            return
        }

        if (Intent.ACTION_BOOT_COMPLETED == action) {
            // Only before O is a background startService still allowed at boot; from O on the
            // program starts the service while in the foreground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) HeadsetMiniService.startIfEnabled(context)
            return
        }

        if ("io.landaria.player.action.notif_closed" == action) {
            PlayingService.setNotificationVisible(false)
            return
        }

        if ("io.landaria.player.action.loop_from_widget" == action
                || "io.landaria.player.action.shuffle_from_widget" == action
                || "io.landaria.player.action.play_from_widget" == action
                || "io.landaria.player.action.next_from_widget" == action
                || "io.landaria.player.action.previous_from_widget" == action) {
            if (AppSettings.debugMode) {
                // Debug mode rebroadcasts the stripped action, e.g.
                // "io.landaria.player.action.next_from_widget" becomes
                // "io.landaria.player.action.next".
                context.sendBroadcast(Intent(action.substringBefore("_from_widget")))
            } else {
                // Loop and shuffle are handled here without starting the service, and both return
                // early; only play, next and previous reach the service start below.
                when (action) {
                    "io.landaria.player.action.loop_from_widget" -> {
                        PlayingService.toggleLoop(WidgetUpdater(App.preferences, context))
                        return
                    }
                    "io.landaria.player.action.shuffle_from_widget" -> {
                        // toggleShuffle takes the current queueModified flag and returns the new
                        // one, which is written back to the shared state.
                        PlayingService.currentState.queueModified = PlayingService.toggleShuffle(PlayingService.currentState.queueModified)
                        // The new shuffle mode is saved under "shuffle_save" before the widget is
                        // redrawn.
                        App.preferences.edit().putBoolean("shuffle_save", PlayingService.isShuffle).apply()
                        WidgetUpdater(App.preferences, context).onShuffleChanged(PlayingService.isShuffle)
                        return
                    }
                }
                // E.g. "io.landaria.player.action.play_from_widget" becomes the service action
                // "io.landaria.player.action.play".
                val commandIntent = Intent(context, PlayingService::class.java).setAction(action.substringBefore("_from_widget"))
                // From O on, a receiver may start the service only as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(commandIntent)
                } else {
                    context.startService(commandIntent)
                }
            }
        }
    }
}
