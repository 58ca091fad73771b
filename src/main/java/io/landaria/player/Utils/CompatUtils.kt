/*
 * Extension helpers that pick the API 23 (Marshmallow) call when the device runs it and fall back
 * to the older deprecated call otherwise, plus a strict digit-only string to Int parse.
 */
package io.landaria.player.Utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.widget.TextView
import java.util.regex.Pattern

@SuppressLint("NewApi")
fun Context.getColorCompat(id: Int): Int {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        getColor(id)
    } else {
        resources.getColor(id)
    }
}

fun String.toIntOrNull(): Int? {
    val trimmed = trim()
    // After trimming, only ASCII digits pass, so "-5" or "+5" gives null, and a digit string too
    // large for Int makes toInt throw.
    if (Pattern.compile("^\\d+\$").matcher(trimmed).matches()) {
        return trimmed.toInt()
    }
    return null
}

fun TextView.setTextAppearanceCompat(context: Context, textResId: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setTextAppearance(textResId)
    } else {
        @Suppress("DEPRECATION")
        setTextAppearance(context, textResId)
    }
}
