/*
 * Base for the app's activities that sets a saved screen orientation before creation and the
 * chosen language after it. Orientation comes from the "disable_auto_rotate" preference. When it
 * is on, the activity is locked to the rotation saved under "rotation_disable_auto_rotate".
 * Otherwise the orientation is left unspecified. The locale is rebuilt from PrefFragment's
 * language code and applied to both the JVM default and the activity's resources.
 */
package io.landaria.player.Activities

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Surface
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import io.landaria.player.App
import io.landaria.player.Fragments.PrefFragment
import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate with onCreate left false, so it only reads the saved rotation
        // and never stores the current one.
        applyOrientation(this)
        super.onCreate(savedInstanceState)
        applyLocale()
    }

    /**
     * Answers from the lifecycle state, so it is true only once the lifecycle has reached
     * DESTROYED.
     */
    override fun isDestroyed(): Boolean {
        return lifecycle.currentState == Lifecycle.State.DESTROYED
    }

    val isDestroyedOrFinishing: Boolean
        get() {
            return isDestroyed() || isFinishing
        }

    fun applyLocale() {
        setLocale(this)
    }


    companion object {

        /**
         * Changes the process-wide default locale as well as this activity's resources; the new
         * Configuration is built with nothing set but the locale.
         */
        fun setLocale(activity: Activity) {
            val myLocale = Locale(PrefFragment.getLanguageCode())
            Locale.setDefault(myLocale)
            val config = Configuration()
            config.locale = myLocale
            activity.resources.updateConfiguration(config, null)
        }


        /**
         * With onCreate true and auto-rotate disabled, the display's current rotation is captured,
         * saved and used; otherwise the saved rotation is reused. Example: a saved ROTATION_270
         * gives SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and a missing value reads as 0 and gives
         * portrait.
         */
        fun applyOrientation(activity: Activity?, onCreate: Boolean = false) {
            // On API 26 exactly, it returns without touching the orientation.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) return
            activity ?: return
            val prefs = App.preferences
            val disableAutoRotate = prefs.getBoolean("disable_auto_rotate", false)
            val rotation =
                if (onCreate && disableAutoRotate) {
                    activity.windowManager.defaultDisplay.rotation
                        .also {
                            App.preferences
                                .edit()
                                .putInt("rotation_disable_auto_rotate", it)
                                .apply()
                        }
                } else null


            activity.requestedOrientation = if (!disableAutoRotate)
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else {
                val savedRotation = rotation ?: App.preferences.getInt("rotation_disable_auto_rotate", 0)
                when (savedRotation) {
                    Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }
        }
    }

}
