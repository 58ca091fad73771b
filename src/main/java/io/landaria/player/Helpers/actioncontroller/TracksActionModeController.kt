/*
 * Runs a multi-select contextual action bar over a tracks fragment's AudioSelectionAdapter, using
 * the shared actionMode field as the "active" flag. startActionMode opens the mode. onItemSelected
 * toggles rows and either updates the count title or ends the mode once nothing is selected.
 * onCreateActionMode inflates the subclass menu plus the play-next and play-later items.
 * onActionItemClicked passes the selection flags to performAction and finishes the mode when it
 * returns true. onDestroyActionMode clears the selection and detaches the bar.
 */
package io.landaria.player.Helpers.actioncontroller

import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.annotation.MenuRes
import androidx.appcompat.view.ActionMode
import io.landaria.player.App
import io.landaria.player.Adapters.AudioSelectionAdapter
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.R

abstract class TracksActionModeController(protected val fragment: AbsTracksFragment<*, *>) : ActionMode.Callback {

    /**
     * This is null when the fragment has no adapter; most methods here dereference it with !!.
     */
    protected val adapter: AudioSelectionAdapter?
        get() = fragment.adapter as AudioSelectionAdapter?

    private var actionMode: ActionMode? = null

    @MenuRes
    protected abstract fun getMenuResId(): Int

    protected open fun addMenuItems(menu: Menu) {
        val state = adapter!!.audioList.state
        // Play next and play later are offered only when the list's state is the current plugin
        // and the queue is unmodified.
        if (state.isCurrentPlugin && state.isQueueUnmodified) {
            menu.add(0, R.id.menu_play_next, 10, R.string.menu_next)
            menu.add(0, R.id.menu_play_later, 10, R.string.menu_later)
        }
    }

    open fun prepareMenu(menu: Menu, menuInflater: MenuInflater) {

    }

    fun onItemSelected(sender: View, position: Int) {
        adapter!!.toggleSelection(position, sender)
        val count = adapter!!.selectedCount
        // Deselecting the last row, so that count goes from 1 to 0, finishes the mode, and that
        // triggers onDestroyActionMode.
        if (count <= 0) {
            actionMode!!.finish()
        } else {
            // For example, three selected rows give the selection label followed by ": 3".
            actionMode!!.title = "${App.instance.getString(R.string.selection)}: $count"
        }
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        if (adapter != null) {
            adapter!!.clearSelection()
        }
        // Clearing the field makes isActive return false, and later item taps dereference a null
        // actionMode.
        actionMode = null
        fragment.absActivity!!.setActionModeBar(null)
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(getMenuResId(), menu)
        addMenuItems(menu)
        // The main activity receives the mode after the menu is built.
        fragment.mainActivity!!.applyActionMode(mode)
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        val selected = adapter!!.selectedFlags
        // Nothing is done when the flags are missing or their length differs from the list size,
        // so mismatched flags are never applied.
        if (selected == null || adapter!!.audioList.size() != selected.size) {
            return false
        }
        if (performAction(item.itemId, selected)) {
            mode.finish()// dismiss the actionMode
            return true
        }
        return false
    }

    open fun performAction(itemId: Int, selected: BooleanArray): Boolean {
        when (itemId) {
            R.id.menu_play_next -> fragment.mainActivity!!.playNext(adapter!!.audioList.getSelectedItems(selected))
            R.id.menu_play_later -> fragment.mainActivity!!.playLater(adapter!!.audioList.getSelectedItems(selected))
        }
        // This returns true for every id, known or not, so any click that reaches the base
        // implementation ends the mode.
        return true
    }

    open fun onMenuItemSelected(item: MenuItem): Boolean {
        return false
    }

    /**
     * The menu is never changed after creation.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = true

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    fun isActive(): Boolean {
        return this.actionMode != null
    }

    fun startActionMode() {
        actionMode = fragment.absActivity!!.startSupportActionMode(this)
        // The title shows a count of 1 without reading the adapter's selectedCount.
        actionMode!!.title = "${App.instance.getString(R.string.selection)}: 1"
    }

    fun finishActionMode(): Boolean {
        // finish() also runs onDestroyActionMode, which clears the selection. The method returns
        // true only if a mode was active.
        actionMode?.apply {
            finish()
            actionMode = null
            return true
        }
        return false
    }
}
