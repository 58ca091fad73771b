/*
 * Marks ranges of a text as clickable spans that report the spanned text to a callback. Each span
 * takes its color and width from the callback. The String overloads wrap the text in a
 * SpannableString and delegate to the range version.
 */
package io.landaria.player.Helpers

import android.text.Spannable
import android.text.SpannableString
import android.view.View

/**
 * The text is captured when the span is set, so the click reports the original substring. Start
 * and end must lie within the string. SPAN_INCLUSIVE_EXCLUSIVE lets text inserted at start join
 * the span, but not text inserted at end.
 */
fun SpannableString.formatGotoLink(start: Int, end: Int, listener: ColorClickableSpan.Companion.SpanCallback):
        SpannableString {
    val text = subSequence(start, end).toString()
    setSpan(object : ColorClickableSpan(
            listener.color, listener.width
    ) {
        override fun onClick(widget: View) {
            listener.setLabel(text)
        }
    }, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

fun String.formatGotoLink(listener: ColorClickableSpan.Companion.SpanCallback): SpannableString {
    val spannableString = SpannableString(this)
    spannableString.formatGotoLink(0, length, listener)

    return spannableString
}

/**
 * Each pair is a start and end range. Overlapping pairs add separate spans, and an empty list
 * returns unstyled text.
 */
fun String.formatGotoLink(onLinkClickListener: ColorClickableSpan.Companion.SpanCallback,
                          indexList: List<Pair<Int, Int>>): CharSequence {
    val spannableString = SpannableString(this)

    for (pair in indexList) {
        spannableString.formatGotoLink(pair.first, pair.second, onLinkClickListener)
    }
    return spannableString
}
