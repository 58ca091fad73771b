/*
 * Holds one screenshot item, finding its SimpleDraweeView once at construction so each bind reuses
 * it.
 */
package io.landaria.player.Activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import io.landaria.player.R

class ScreenshotHolder(view: View) : RecyclerView.ViewHolder(view) {
    val imageView: SimpleDraweeView = view.findViewById(R.id.simpleDraweeView)
}
