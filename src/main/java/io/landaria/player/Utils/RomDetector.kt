/*
 * Identifies the device maker or ROM. HTC and Samsung are matched on Build.MANUFACTURER, ignoring
 * case. MIUI is detected by reading three system properties through reflection on the hidden
 * SystemProperties class.
 */
package io.landaria.player.Utils

import android.annotation.SuppressLint
import android.os.Build
import java.io.IOException

object RomDetector {
    private const val miuiVersionCodeProp = "ro.miui.ui.version.code"
    private const val miuiVersionNameProp = "ro.miui.ui.version.name"
    private const val miuiStorageProp = "ro.miui.internal.storage"

    fun isHtc(): Boolean {
        return Build.MANUFACTURER.equals("htc", ignoreCase = true)
    }

    @SuppressLint("PrivateApi")
    fun isMiui(): Boolean {
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val method = clazz.getMethod("get", String::class.java)

            // SystemProperties.get returns an empty string for an unset key, so any one non-empty
            // property means MIUI, and the checks stop at the first one found.
            return (method.invoke(null, miuiVersionCodeProp) as String).isNotEmpty() || (method.invoke(null, miuiVersionNameProp) as String).isNotEmpty() || (method.invoke(null, miuiStorageProp) as String).isNotEmpty()
        } catch (ignore: Exception) {
        }

        // Reached when the reflective lookup or the call throws, which counts as not MIUI.
        return false

    }

    fun isSamsung(): Boolean {
        return Build.MANUFACTURER.equals("samsung", ignoreCase = true)
    }
}
