/*
 * Click listener whose onClick ignores the view and does nothing.
 */
package io.landaria.player.Activities

import android.view.View

internal object EmptyClickListener : View.OnClickListener {
    override fun onClick(view: View?) {}
}
