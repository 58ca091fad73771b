/*
 * Switches the status bar between dark and light icons, using a strategy picked once when the
 * companion loads. On MIUI from Android M, it sets both the standard light-status-bar flag and the
 * MIUI flag. On older MIUI, it sets only the MIUI flag, and on other devices from M it sets only
 * the standard flag. Below M on other devices there is no strategy, so the call does nothing.
 */
package io.landaria.player.Helpers

import android.os.Build
import android.view.View
import android.view.Window
import io.landaria.player.Utils.RomDetector
import io.landaria.player.Utils.printDebug

class StatusBarHelper {
    private interface StatusBarStrategy {
        fun applyDarkStatusBar(window: Window, dark: Boolean)
    }

    companion object StatusBarHelperCompanion {
        private val strategy = when {
            RomDetector.isMiui() -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    object : DefaultStatusBarStrategy() {
                        private val miuiStrategy = MiuiStatusBarStrategy()

                        override fun applyDarkStatusBar(window: Window, dark: Boolean) {
                            super.applyDarkStatusBar(window, dark)
                            miuiStrategy.applyDarkStatusBar(window, dark)
                        }
                    }
                } else {
                    MiuiStatusBarStrategy()
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> DefaultStatusBarStrategy()
            else -> null
        }

        /**
         * Exceptions from a strategy are logged and swallowed, so callers never see a failure.
         */
        fun setDarkStatusBar(window: Window, dark: Boolean) {
            try {
                strategy?.applyDarkStatusBar(window, dark)
            } catch (e: Exception) {
                e.printDebug()
            }
        }
    }

    private open class DefaultStatusBarStrategy : StatusBarStrategy {
        override fun applyDarkStatusBar(window: Window, dark: Boolean) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // dark=true sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark icons. false
                // clears only that bit and keeps the other visibility flags.
                window.decorView.systemUiVisibility = if (dark) {
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            }
        }
    }

    private class MiuiStatusBarStrategy : StatusBarStrategy {
        // MIUI exposes its dark status bar flag only through reflection
        override fun applyDarkStatusBar(window: Window, dark: Boolean) {
            try {
                val clazz = Class.forName("android.view.MiuiWindowManager\$LayoutParams")
                val field = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE")
                val darkModeFlag = field.get(null)
                val method = window.javaClass.getMethod("setExtraFlags", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                // The second argument is a mask. Passing the flag as both value and mask sets it,
                // and passing 0 as value clears it, leaving the other extra flags untouched. Any
                // reflection failure is ignored.
                method.invoke(window, if (dark) darkModeFlag else 0, darkModeFlag)
            } catch (e: Exception) {
            }
        }
    }

}
