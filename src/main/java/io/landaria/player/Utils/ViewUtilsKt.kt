/*
 * Extension helpers for Android views: column counts and end-of-list checks for AbsListView,
 * clearing colour filters across API levels, hiding empty text, and swapping an image with a
 * cross-fade while releasing its Fresco image reference.
 */
package io.landaria.player.Utils

import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.view.View
import android.widget.AbsListView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.image.CloseableImage
import io.landaria.player.App

/**
 * Lists that are not a GridView count as one column.
 */
fun AbsListView.getColumnCount(): Int =
    if (this is GridView) {
        numColumns
    } else {
        1
    }

fun Drawable?.resetColorFilter() {
    if (this == null) return

    // On API 22 and below, the filter is replaced by a white multiply, which leaves colours
    // unchanged, instead of being set to null.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
        @Suppress("DEPRECATION")
        setColorFilter(-1, PorterDuff.Mode.MULTIPLY)
    } else {
        colorFilter = null
    }
}

fun ImageView?.resetImageColorFilter() {
    if (this == null) return

    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
        @Suppress("DEPRECATION")
        setColorFilter(-1, PorterDuff.Mode.MULTIPLY)
    } else {
        colorFilter = null
    }
}

/**
 * Every path closes source, either at once or after the fade, so the caller hands over ownership
 * of the reference.
 */
fun ImageView?.setImageWithFade(drawable: Drawable, source: CloseableReference<CloseableImage>?, duration: Int = 200) {
    if (this == null) {
        source?.close()
        return
    }

    val previous = this.drawable

    // With no previous drawable to fade from, or before Lollipop, the new image is set directly.
    if (previous == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        this.setImageDrawable(drawable)
        source?.close()
    } else {
        val transition = TransitionDrawable(arrayListOf(previous, drawable).toTypedArray<Drawable>()).apply {
            isCrossFadeEnabled = true
        }
        this.setImageDrawable(transition)
        transition.startTransition(duration)

        // After duration+50 ms (250 ms by default), the transition is swapped for the plain
        // drawable unless another image was set in the meantime. The source reference is closed
        // either way.
        App.handler.postDelayed(Runnable {
            if (this.drawable === transition) {
                this.setImageDrawable(drawable)
            }

            source?.close()
        }, (duration + 50).toLong())
    }
}

/**
 * Blank or null text hides the view. The return value tells whether the text is shown.
 */
fun TextView.setTextOrHide(text: CharSequence?): Boolean {
    if (text.isNullOrBlank()) {
        visibility = View.GONE
        return false
    } else {
        this.text = text
        visibility = View.VISIBLE
        return true
    }
}


/**
 * A null list counts as already at its end. Otherwise this is true only when the list cannot
 * scroll either way and the space below the child found at lastVisiblePosition is at least
 * threshold pixels.
 */
fun AbsListView?.isLastItemVisible(threshold: Int): Boolean {
    if (this == null) {
        return true
    }

    val absolutePosition = lastVisiblePosition
    if (isNotScrollable) {
        val lastView = getChildAt(absolutePosition)
        if (lastView != null && height - lastView.top - lastView.height >= threshold) {
            return true
        }
    }

    return false
}

/**
 * A null list counts as not scrollable.
 */
val AbsListView?.isNotScrollable: Boolean
    get() {
        return this == null ||
                !canScrollVertically(1) &&
                !canScrollVertically(-1)
    }
