/*
 * Binds each list row by running the selection adapter's steps in a fixed order: drag-state
 * styling, current-audio marking, info fields, click and playing state, then the item animation.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.widget.AbsListView
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Helpers.actioncontroller.ContextMenuController

open class ListAudioAdapter(
    list: ItemProvider<*>,
    context: Context, actionController: ContextMenuController,
    listView: AbsListView?, enableTopView: Boolean = false
) : AudioSelectionAdapter(list, context, actionController, listView, enableTopView) {
    /**
     * The row index i is used both to fetch the item and as its position for the playing check and
     * the animation.
     */
    override fun bindViewHolder(i: Int, holder: ViewHolder) {
        // Positions with no item are left unbound.
        val localAudio = audioList.getItemOrNull(i) ?: return
        applyItemState(holder.dragAndDropView, audioList.state.isDragSortable)
        bindCurrentAudio(holder, localAudio)
        bindInfoFields(holder, localAudio, audioList.state.showInfo, audioList, i)
        bindHolder(holder, i, localAudio)
        startItemAnimation(holder.itemView, i)
    }
}
