/*
 * Binds local track rows that have a dots button for opening a context menu, and keeps a local
 * action controller's item list in step with the adapter's. bindItemView stores the row's position
 * on the dots view so that onClick can pass it to selectItem, and it paints the selected row with
 * the selector resource.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.AbsListView
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Utils.ResourceUtils

abstract class LocalListAdapter<ITEM : LocalTrackItem, VIEW_HOLDER : AbsListViewAdapter.ItemHolder>(
        context: Context,
        list: List<ITEM>,
        private var localActionController: SingleActionLocalController<ITEM>?,
        view: AbsListView?,
        covers: MutableMap<Long, List<String>> = LinkedHashMap()) :
    CoverListAdapter<ITEM, VIEW_HOLDER>(context, list, localActionController, view, covers) {

    private var backgroundEnabled: Boolean

    init {
        ResourceUtils.resolveDrawable(2130772293, context)
        // Read once from a theme attribute; when it is true, bindItemView leaves row backgrounds
        // alone.
        backgroundEnabled = ResourceUtils.resolveBooleanAttr(2130772593, context)
    }

    protected abstract fun getSelectorDrawable(): Drawable?

    protected open fun isBackgroundEnabled(): Boolean {
        return backgroundEnabled
    }

    protected open fun bindItemView(convertView: View, position: Int, imageDots: View) {
        imageDots.tag = position
        imageDots.setOnClickListener(this)
        convertView.isActivated = selectedPosition == position
        // Every branch sets a background, so a recycled row never keeps a previous row's selection
        // look.
        if (!isBackgroundEnabled()) {
            if (selectedPosition == position) {
                convertView.setBackgroundResource(selectorRes)
            } else if (getSelectorDrawable() == null) {
                convertView.setBackgroundResource(0)
            } else {
                convertView.background = ResourceUtils.resolveDrawable(2130772293, context)
            }
        }
    }

    /**
     * Unlike the base, the view's parent is not painted here; when themed backgrounds are off,
     * bindItemView paints the selected row on its next bind.
     */
    override fun selectItem(position: Int, view: View) {
        if (actionController != null) {
            selectedPosition = position
            setActivatedItem(view)
            dispatchItemClick(position, view)
        }
    }

    override fun updateItems(items: List<ITEM>) {
        super.updateItems(items)
        // Keeps the controller's items the same as the adapter's, so menu positions refer to the
        // same tracks.
        localActionController?.setItems(items)
    }
}
