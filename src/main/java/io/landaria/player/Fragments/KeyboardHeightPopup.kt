/*
 * Opens an invisible popup that is zero pixels wide and as tall as the screen, so the soft
 * keyboard's effect on the visible area can be observed. The popup resizes for the input method,
 * so the bottom of its visible display frame moves when the keyboard opens or closes. A global
 * layout listener reports that bottom to the registered listener only when it changes. Call
 * setHeightListener, then showAtAnchor once the activity's content view is attached; dismissPopup
 * removes the listener before dismissing.
 */
package io.landaria.player.Fragments

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow

class KeyboardHeightPopup(private val activity: Activity) : PopupWindow(activity) {

    private val contentView: View = createContentLayout()
    private var heightListener: ((Int) -> Unit)? = null
    /**
     * Last value reported, starting at 0, so the first layout with a non-zero frame bottom is
     * reported.
     */
    private var keyboardHeight = 0
    private var anchorView: View? = null

    private fun createContentLayout(): View {
        val layout = LinearLayout(activity)
        layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.background = ColorDrawable(Color.TRANSPARENT)
        return layout
    }

    init {
        this.setContentView(contentView)
        // ADJUST_RESIZE makes this window shrink above the keyboard, which is what moves the
        // measured frame bottom.
        softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE

        // INPUT_METHOD_NEEDED lets the popup interact with the input method, so the keyboard
        // affects its window.
        inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
        anchorView = activity.findViewById(android.R.id.content) as View?
        width = 0
        height = WindowManager.LayoutParams.MATCH_PARENT

        // Reports the bottom of the visible frame whenever it changes, e.g. when the soft keyboard opens or closes
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                contentView.getWindowVisibleDisplayFrame(r)
                // The bottom edge of the visible frame is reported as is, not a difference from
                // the screen height.
                val currentKeyboardHeight = r.bottom

                if (keyboardHeight != currentKeyboardHeight) {
                    keyboardHeight = currentKeyboardHeight
                    heightListener?.invoke(currentKeyboardHeight)
                }
            }
        })
    }

    fun dismissPopup() {
        // The listener is cleared first so layouts triggered while dismissing report nothing.
        heightListener = null
        dismiss()
    }

    fun setHeightListener(observer: (height: Int) -> Unit) {
        this.heightListener = observer
    }

    fun showAtAnchor() {
        if (!isShowing) {
            // The anchor has no window token until it is attached, and showAtLocation needs one;
            // until then the call does nothing and must be repeated.
            if (anchorView?.windowToken != null) {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
            }
        }
    }
}
