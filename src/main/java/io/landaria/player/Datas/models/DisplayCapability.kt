/*
 * Decides whether a capability is supported from the API level, the ROM vendor and the firmware
 * display string, and returns that flag together with a level value.
 */
package io.landaria.player.Datas.models

import android.os.Build
import io.landaria.player.Utils.RomDetector

class DisplayCapability(val supported: Boolean, val level: Int) {
    /**
     * Gives the flag as 1 or 0 for callers that need a number.
     */
    val supportedInt: Int
        get() = if (supported) 1 else 0
    companion object Detector {
        fun detect(): DisplayCapability {
            // The checks run in order, so API levels below 21 are unsupported even on Samsung, and
            // Samsung ROMs get level -1 before the display string is looked at.
            if (Build.VERSION.SDK_INT < 21) return DisplayCapability(false, 0)
            if (RomDetector.isSamsung()) return DisplayCapability(true, -1)
            // Some firmware builds are excluded by their display id
            val supported = if (Build.DISPLAY != null && Build.DISPLAY.trim { it <= ' ' }.contains("Mod_KangVip")) false
            else !(Build.DISPLAY != null && Build.DISPLAY.trim { it <= ' ' }.startsWith("Flyme") ||
                    Build.DISPLAY.trim { it <= ' ' }.startsWith("SCL-L01"))
            // Display strings that contain or start with one of the listed markers end up
            // unsupported, and every other non-Samsung device gets level 0.
            return DisplayCapability(supported, 0)
        }
    }
}
