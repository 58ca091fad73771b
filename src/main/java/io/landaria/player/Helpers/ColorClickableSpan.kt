/*
 * Clickable text span drawn without an underline in a normal or pressed color. setPressed only
 * flips a flag, so the new color shows on the next draw.
 */
package io.landaria.player.Helpers

import android.text.TextPaint
import android.text.style.ClickableSpan

abstract class ColorClickableSpan(
        private val normalColor: Int,
        private val pressedColor: Int
) : ClickableSpan() {

    private var pressed = false

    fun setPressed(pressed: Boolean) {
        this.pressed = pressed
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
        ds.color = if (pressed) pressedColor else normalColor
    }

    companion object {
        interface SpanCallback {
            val color: Int
            val width: Int

            fun setLabel(label: String)
        }
    }
}
