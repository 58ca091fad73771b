package io.landaria.player.Dialogs

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils

class LyricsDialog {
    private inner class LyricsLayoutRunnable(private val textLyrics: EditText, private val viewBackground: View?, private val root: View, private val imageArrow: ImageView, private val textLyricsShadow: View, private val saveHidden: Boolean, private val imageSave: ImageView) : Runnable {
        override fun run() {
            if (isInvalid()) return

            // This is measured before the resize, so it reflects the full text height and decides
            // whether collapsing is needed at all.
            val heightBefore = textLyrics.getHeight()
            val currentActivity = requireActivity()
            var height = ResourceUtils.resolveDimenPixelSize(2130772711, currentActivity)
            if (viewBackground != null) {
                val background = viewBackground.background
                // For example, a 100 px dimension plus a 20 px background gives 120 px.
                height += background.intrinsicHeight
            }

            setSize(textLyrics, ViewGroup.LayoutParams.MATCH_PARENT, height)
            root.setVisibility(View.VISIBLE)

            // The text already fits in the collapsed height, so there is nothing to toggle: no
            // arrow, no shadow and no click listener.
            if (heightBefore < height) {
                imageArrow.setVisibility(View.GONE)
                textLyricsShadow.setVisibility(View.GONE)
                if (!saveHidden) {
                    imageSave.setVisibility(View.VISIBLE)
                }
            } else {
                val originalHeight = heightBefore
                // The view's tag holds the current state and is flipped on every click
                root.setOnClickListener({ view ->
                    val isVisible = view.tag as Boolean

                    if (isVisible) {
                        ViewUtils.collapseWithRotation(textLyrics, imageArrow, height)
                        if (!saveHidden) {
                            imageSave.setVisibility(View.GONE)
                        }
                        textLyricsShadow.setVisibility(View.VISIBLE)
                    } else {
                        ViewUtils.expandWithRotation(textLyrics, imageArrow, originalHeight, height)
                        if (!saveHidden) {
                            imageSave.setVisibility(View.VISIBLE)
                        }
                        textLyricsShadow.setVisibility(View.GONE)
                    }


                    viewBackground?.setVisibility(if (isVisible) View.VISIBLE else View.GONE)

                    view.tag = !isVisible
                })

                // Tapping the text forwards to the root, so both share one toggle state.
                textLyrics.setOnClickListener({ root.performClick() })
            }
        }

        private fun setSize(view: View, width: Int, height: Int) {
            ViewUtils.setSize(view, width, height)
        }

    }
}
