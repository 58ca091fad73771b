/*
 * Feeds screenshots into a RecyclerView: each item loads its image from screenshotsSmall at the
 * adapter's resize options. Tapping an item opens a full-screen ImageViewer over screenshotsBig at
 * the same position. The two lists are indexed in step, so screenshotsSmall must be at least as
 * long as screenshotsBig.
 */
package io.landaria.player.Activities

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.facebook.imagepipeline.common.ResizeOptions
import com.stfalcon.frescoimageviewer.ImageViewer
import io.landaria.player.Utils.CoverUtils

class ScreenshotsAdapter(
    val screenshotsBig: List<String>,
    private val layoutId: Int,
    private val screenshotsSmall: List<String>,
    private val imageSize: ResizeOptions,
    private val padding: Int
) : RecyclerView.Adapter<ScreenshotHolder>() {

    override fun getItemCount(): Int {
        // The count comes from the big list, so any extra small entries are never shown.
        return screenshotsBig.size
    }

    override fun onBindViewHolder(holder: ScreenshotHolder, position: Int) {
        // Only the first item gets the leading left padding; top, right and bottom are kept as
        // they are. The else branch resets the left padding to 0 because a recycled holder may
        // have shown position 0 before.
        if (position == 0) {
            holder.imageView.setPadding(
                padding,
                holder.imageView.paddingTop,
                holder.imageView.paddingRight,
                holder.imageView.paddingBottom
            )
        } else {
            holder.imageView.setPadding(
                0,
                holder.imageView.paddingTop,
                holder.imageView.paddingRight,
                holder.imageView.paddingBottom
            )
        }
        CoverUtils.loadImage(screenshotsSmall[position], holder.imageView, imageSize)
        holder.imageView.setOnClickListener {
            val context = holder.itemView.context
            // The viewer pages through all big screenshots, opening at the tapped one.
            ImageViewer.Builder<String>(context, screenshotsBig).apply {
                setStartPosition(position)
                show()
            }
        }
    }

    /**
     * Inflates with attachToRoot false, since RecyclerView adds the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenshotHolder {
        return ScreenshotHolder(
            LayoutInflater
                .from(parent.context)
                .inflate(layoutId, parent, false)


        )
    }
}
