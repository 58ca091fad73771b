/*
 * Underlines a whole text via a SpannableString, and compares two nullable values with equals.
 */
package io.landaria.player.Utils

import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan

object SpanUtils {
    fun underline(text: CharSequence): CharSequence {
        val spannable = SpannableString(text)
        spannable.setSpan(UnderlineSpan(), 0, text.length, Spanned.SPAN_COMPOSING)
        return spannable
    }

    fun equalsNullSafe(obj1: Any?, obj2: Any?): Boolean {
        // Two nulls are equal; null against non-null is not.
        return when (obj1 == null) {
            true -> obj2 == null
            else -> obj1 == obj2
        }
    }
}
