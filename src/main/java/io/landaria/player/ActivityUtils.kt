/*
 * Activity and Context helpers: one sets up status-bar tinting and one checks the external-storage
 * write permission.
 */
package io.landaria.player

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.readystatesoftware.systembartint.SystemBarTintManager
import io.landaria.player.Helpers.AppLogger

/**
 * Tints only the status bar, in black. Any Throwable during construction or setup is logged and
 * turned into null, so callers must handle a missing manager.
 */
fun Activity.initBarTintManager(): SystemBarTintManager? {
    return try {
        SystemBarTintManager(this).apply {
                setStatusBarTintEnabled(true)
                setNavigationBarTintEnabled(false)
                setTintColor(Color.BLACK)
            }
    } catch (th: Throwable) {
        AppLogger.logException(th)
        null
    }
}

/**
 * True only if the permission is granted when this is called; the result is not cached.
 */
fun Context.hasWritePermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
