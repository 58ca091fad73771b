/*
 * Holds app-wide mutable settings in one process-wide object: a debug flag, a theme location and
 * the remote config, which must be assigned before first use.
 */
package io.landaria.player

import android.annotation.SuppressLint
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object AppSettings {

    val ENABLED = true

    var debugMode = false

    var config: ThemeLocation? = null

    @SuppressLint("StaticFieldLeak")
    lateinit var remoteConfig: FirebaseRemoteConfig

    fun getThemeName(themeNameEx: String?, themeTextId: Int): String {
        // An explicit name wins; otherwise the text id picks between two defaults. Only the part
        // after the first dot is kept: "a.b.c" gives "b.c", and "classic" stays "classic".
        return (themeNameEx ?: if (themeTextId == 2131296642) "jfrost" else "classic")
            .let {
                val index = it.indexOf(".")
                return if (index == -1) it else it.substring(index + 1)
            }
    }
}
