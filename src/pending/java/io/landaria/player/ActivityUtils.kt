package io.landaria.player

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import io.landaria.player.Helpers.AppLogger

fun Activity.initBarTintManager(): c.d.a.a_2? {
    // Any failure while building is logged and gives null, so callers must handle null.
    return try {
        c.d.a.a_2(this).apply {
                b(true)
                a(false)
                a(Color.BLACK)
            }
    } catch (th: Throwable) {
        AppLogger.logException(th)
        null
    }
}

/**
 * True only when WRITE_EXTERNAL_STORAGE is granted.
 */
val Context.hasWritePermission: Boolean
    get() = b.g.h.a_2.a(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
