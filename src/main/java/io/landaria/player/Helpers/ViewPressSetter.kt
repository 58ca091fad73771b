/*
 * Mirrors a press state onto a fixed set of views: each time onPressStateChanged is invoked, every
 * given view gets the same pressed flag.
 */
package io.landaria.player.Helpers

import android.view.View

class ViewPressSetter(vararg viewsGetsPress: View) : PressStateListener() {

    private val pressedViews = viewsGetsPress

    protected override fun onPressStateChanged(v: View, pressed: Boolean) {
        for (view in pressedViews) {
            view.isPressed = pressed
        }
    }
}
