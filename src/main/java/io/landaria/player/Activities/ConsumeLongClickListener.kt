/*
 * Long-click listener that returns true, so every long press counts as handled.
 */
package io.landaria.player.Activities

import android.view.View

internal object ConsumeLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View?) = true
}
