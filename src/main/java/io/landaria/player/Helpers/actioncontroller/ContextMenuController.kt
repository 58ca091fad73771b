/*
 * Builds a per-row context menu for a list fragment and routes the chosen item back to handlers.
 * showContextMenu assembles the menu in two passes: inflateMenu adds XML items that depend on
 * pluginId, then fillMenu appends every entry registered through addMenuEntry. The menu, the item
 * from getContextItems and the optional extra action go to ContextMenuDialog. A click hides the
 * keyboard for list fragments and passes the item id to handleMenuItem. Subclasses can override
 * the inflate, fill and handle steps.
 */
package io.landaria.player.Helpers.actioncontroller

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import androidx.fragment.app.FragmentManager
import io.landaria.player.Datas.SearchItem
import io.landaria.player.Dialogs.BaseDialog
import io.landaria.player.Dialogs.ContextMenuDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.R
import io.landaria.player.plugin.LocalPlugin
import io.landaria.player.Utils.ResourceUtils

abstract class ContextMenuController(protected val fragment: BaseFragment) {
    /**
     * The !! makes this throw when the fragment is detached, so menus can only be shown while it
     * is attached.
     */
    protected val supportFragmentManager: FragmentManager
        get() = fragment.activity!!.supportFragmentManager

    abstract val pluginId: String
    abstract fun getContextItems(position: Int): SearchItem?

    open fun getExtraAction(position: Int): (() -> Unit)? {
        return null
    }

    /**
     * Stays null until the first addMenuEntry call, so fill and handle treat "no entries" as a
     * no-op.
     */
    private var menuEntries: MutableList<MenuEntry>? = null

    fun showContextMenu(position: Int, anyView: View, dismissListener: BaseDialog.DismissListener? = null) {
        val dialog = ContextMenuDialog.newInstance(supportFragmentManager,
                object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        if (fragment is AbsListFragment<*, *, *>) {
                            AbsListFragment.hideKeyboard(anyView)
                        }
                        return handleMenuItem(item.itemId, position)
                    }
                },
                createPopupMenu(position, anyView),
                getContextItems(position),
                getExtraAction(position)
        )

        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener)
        }
    }

    /**
     * Inflating before filling puts the XML items into the menu ahead of the registered entries.
     */
    private fun createPopupMenu(position: Int, view: View): Menu {
        val popupMenu = PopupMenu(fragment.activity, view).also {
            inflateMenu(it, position)
        }

        // The PopupMenu itself is never shown here; only its Menu object is handed to the dialog.
        return popupMenu.menu.apply {
            fillMenu(this, position)
        }
    }

    protected open fun fillMenu(menu: Menu, position: Int) {
        menuEntries?.forEach {
            // Every registered entry goes into group 0 with order 10, and its icon is resolved
            // from iconId against the fragment context.
            menu.add(0, it.id, 10, it.textId)
                    .setIcon(ResourceUtils.resolveDrawable(it.iconId, fragment.context!!))
        }
    }

    protected open fun inflateMenu(popupMenu: PopupMenu, position: Int) {
        // Only the local plugin gets the context_local XML items; other plugins show just the
        // registered entries.
        if (pluginId == LocalPlugin.packageName) {
            popupMenu.inflate(R.menu.context_local)
        }
    }

    fun addMenuEntry(menuEntry: MenuEntry) {
        if (menuEntries == null) {
            menuEntries = arrayListOf()
        }

        // Duplicate ids are not rejected; handleMenuItem checks entries in insertion order.
        menuEntries!!.add(menuEntry)
    }

    open fun handleMenuItem(itemId: Int, position: Int): Boolean {
        menuEntries?.forEach {
            // An entry whose id matches but whose listener returns false lets the search go on to
            // later entries with the same id; if none returns true, the result is false.
            if (it.id == itemId && it.onClickListener(it))
                return true
        }
        return false
    }

    /**
     * The click listener receives its own entry and returns whether it handled the click.
     */
    class MenuEntry(val id: Int, val textId: Int, val iconId: Int, val onClickListener: (MenuEntry) -> Boolean)

    interface BundleStateListener {
        fun onSaveInstanceState(outState: Bundle)
        fun onRestoreInstanceState(state: Bundle)
    }
}
