/*
 * Adapts a Kotlin lambda to View.OnClickListener, forwarding each clicked view.
 */
package io.landaria.player.vk.fragments

import android.view.View

internal class FunctionClickListener(private val callback: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        callback(v)
    }
}
