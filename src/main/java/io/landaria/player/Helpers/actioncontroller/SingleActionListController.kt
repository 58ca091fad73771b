/*
 * Base for per-track context menus over an AbsAudios list: adds a lyrics item, picks which menus
 * to inflate and handles cover, lyrics, play next, add to queue and share by opening dialogs or
 * calling the main activity. Items are looked up with audios.getItemOrNull, and a position with no
 * item hands every menu id to the parent. Tag edits are written back through insertItem, both from
 * showTags and from the init block, which reattaches a save listener to a TagsDialog already
 * present under its tag.
 */
package io.landaria.player.Helpers.actioncontroller

import android.view.Menu
import android.widget.PopupMenu
import androidx.annotation.DrawableRes
import io.landaria.player.Datas.SearchItem
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.CoversDialog
import io.landaria.player.Dialogs.LyricsDialog
import io.landaria.player.Dialogs.ShareDialog
import io.landaria.player.Dialogs.TagsDialog
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import java.util.ArrayList

abstract class SingleActionListController<AUDIOS : AbsAudios<*>>(fragment: BaseFragment,
                                                                 list: AUDIOS,
                                                                 protected val isAllowActions: Boolean) : ContextMenuController(fragment) {

    val audios: AUDIOS = list

    /**
     * A TagsDialog found under the "TagsDialog" tag would otherwise have no listener writing to
     * this controller's list.
     */
    init {
        val fg = fragment.fragmentManager
        if (fg != null) {
            val old = fg.findFragmentByTag("TagsDialog") as TagsDialog?
            old?.setOnSaveListener { pos, res -> (this.audios as AbsAudios<AbsAudio>).insertItem(pos[0], res[0], true) }
        }
    }

    /**
     * List fragments count header rows: position 0 with headerCount 1 becomes 1. Only the lyrics
     * dialog gets the adjusted value.
     */
    private fun adjustPosition(position: Int): Int {
        return if (fragment is AbsListFragment<*, *, *>) position + fragment.headerCount
                else position
    }

    override fun getContextItems(position: Int): SearchItem? {
        return audios.getItemOrNull(position)
    }

    override fun fillMenu(menu: Menu, position: Int) {
        super.fillMenu(menu, position)
        val actionViewItem = menu.add(0, R.id.itemGetLyrics, 2, R.string.lyrics)
        @DrawableRes val drawable = ResourceUtils.resolveDrawable(R.attr.menu_track_lyrics, fragment.context!!)
        actionViewItem.setIcon(drawable)
    }

    override fun inflateMenu(popupMenu: PopupMenu, position: Int) {
        // The parent's items appear only when canShowShare allows them; the track menu is always
        // inflated.
        if (canShowShare()) {
            super.inflateMenu(popupMenu, position)
        }
        popupMenu.inflate(R.menu.menu_track_context)
    }

    /**
     * Needs isAllowActions plus either a search origin or a queueModified value of 0.
     */
    protected fun canShowShare(): Boolean {
        val state = audios.state
        return isAllowActions && (state.previousFragmentInSearch != null || state.queueModified == 0)
    }

    fun shareAudio(absAudio: AbsAudio) {
        ShareDialog.newInstance(absAudio).show(supportFragmentManager, "ShareDialog")
    }

    override fun handleMenuItem(id: Int, position: Int): Boolean {
        val audio = audios.getItemOrNull(position) ?: return super.handleMenuItem(id, position)
        when (id) {
            R.id.menu_cover -> {
                val state = audios.state
                CoversDialog.newInstance(audio, true, if(state is LocalState) state.isSortAlbumsTop else false)
                        .show(supportFragmentManager, "CoversDialog")
                return true
            }
            R.id.itemGetLyrics -> {
                LyricsDialog.newInstance(audio, adjustPosition(position), isAllowActions, audios.state.playlistId)
                        .show(supportFragmentManager, "LyricsDialog")
                return true
            }
            R.id.menu_track_to_next -> {
                // Throws if the fragment has no mainActivity.
                fragment.mainActivity!!.playNext(singletonList(audio))
                return true
            }
            R.id.menu_track_add_to_queue -> {
                fragment.mainActivity!!.playLater(singletonList(audio))
                return true
            }
            R.id.menu_share -> {
                shareAudio(audio)
                return true
            }
            else -> return super.handleMenuItem(id, position)
        }
    }

    /**
     * Identity (===) comparison: the item is removed only if that same instance still sits at the
     * position.
     */
    protected fun removeIfSame(position: Int, localAudio: AbsAudio): Boolean {
        val same = audios.getItemOrNull(position) === localAudio
        if (same) {
            audios.removeAndUpdate(position)
        }
        return same
    }

    protected fun showTags(position: Int) {
        val item = audios.getItemOrNull(position) ?: return
        val state = audios.state
        val playlistId = state.playlistId
        val dlg = TagsDialog.newInstance(
            item, position, isAllowActions, playlistId,
            true, if(state is LocalState) state.isSortAlbumsTop else false)
        // The listener passes the first saved position and first result to insertItem.
        dlg.setOnSaveListener { pos, res -> (audios as AbsAudios<AbsAudio>).insertItem(pos[0], res[0], true) }
        dlg.show(supportFragmentManager, "TagsDialog")
    }

    override val pluginId get() = audios.state.pluginId

    companion object {
        /**
         * Builds a one-element ArrayList for playNext and playLater.
         */
        fun <T> singletonList(o: T) = ArrayList<T>(1).also { it.add(o) }
    }
}
