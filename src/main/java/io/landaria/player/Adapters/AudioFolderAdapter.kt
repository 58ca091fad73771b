/*
 * Adapts an audio list that has a number of header rows placed before the tracks, and sends taps
 * to one of two context-menu controllers. Header positions go to popupFolderController unchanged,
 * while track positions have headerCount subtracted before the inherited handling shows the
 * single-item menu.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.view.View
import android.widget.AbsListView
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.Utils.ResourceUtils

abstract class AudioFolderAdapter(
        audioHolder: ItemProvider<*>,
        context: Context,
        singleActionController: ContextMenuController,
        val popupFolderController: ContextMenuController,
        view: AbsListView?) : AudioSelectionAdapter(audioHolder, context, singleActionController, view) {

    private val itemBackgroundRes = ResourceUtils.resolveDimenPixelSize(2130772475, context)

    abstract val headerCount: Int

    /**
     * Header rows count as data, so data positions below headerCount are headers.
     */
    override val dataCount: Int
        get() = audioList.size() + headerCount

    override fun bindViewHolder(position: Int, holder: AbsAudiosAdapter.ViewHolder) {
        startItemAnimation(holder.itemView, position)
    }

    override fun dispatchItemClick(position: Int, view: View) {
        if (isHeaderPosition(position)) {
            popupFolderController.showContextMenu(position, view, this)
        } else {
            // With 2 headers, data position 5 reaches the base handler as track 3.
            super.dispatchItemClick(position - headerCount, view)
        }
    }

    fun isHeaderPosition(position: Int): Boolean {
        return headerCount > position
    }

    protected fun getItemBackgroundRes(): Int {
        return itemBackgroundRes
    }

}
