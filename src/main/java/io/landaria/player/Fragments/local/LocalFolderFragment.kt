/*
 * Shows a browser over the locally indexed audio library. The header holds the current path and a
 * star that sets the "beginningfolder" preference, and below it the list shows subfolder entries
 * first, then tracks. openFolder writes a path into the shared LocalState and calls loadData,
 * whose observable reads actualData to query folders and tracks; onDataLoaded then refreshes the
 * header and the scroll position. folderDepth is kept in step with LocalState.scrollPositionList,
 * so going down resets the scroll and going back restores it. List positions below folderItemCount
 * are folders; larger positions are shifted down before they are handed to the superclass.
 */
package io.landaria.player.Fragments.local

import android.app.Activity
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Adapters.FolderAdapter
import io.landaria.player.Datas.AudiosAndFiles
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.local.LocalTrackItem
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Helpers.ActivityResultHandler
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Helpers.actioncontroller.SingleActionFolderController
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.plugin.DataSource
import java.io.File

class LocalFolderFragment : LocalTracksFragment<FolderAdapter>(), View.OnClickListener {

    private var homeIconRes: Int = 0
    private var folderIconRes: Int = 0
    private lateinit var starImage: ImageView
    private lateinit var textCurrentDir: TextView
    private lateinit var mapCount: MutableMap<String, String>
    /**
     * Read from the preference once at construction. It is reread after a star click and moved up
     * to a parent path in checkActionBarShadowVisibilityOnScroll.
     */
    private var beginningFolder = App.preferences.getString("beginningfolder", "")!!
    private var useColorFilter: Boolean = false
    private var allowPullRefresh = false
    /**
     * Counts the levels entered by tapping a folder; it is compared with the size of
     * scrollPositionList to decide whether to trim or restore saved scroll positions.
     */
    private var folderDepth: Int = 0
    /**
     * Set when a subfolder is opened, so that onDataLoaded, which runs after the load finishes,
     * scrolls to the top instead of restoring a saved position.
     */
    private var pendingScrollReset = false

    private val folderItemCount: Int get() = (adapter as FolderAdapter).entriesFiles.size

    override val shouldLoadSomeData: Boolean
        get() = false

    /**
     * Turns a track index into a list position, e.g. with 3 folder entries, track 0 sits at
     * position 3.
     */
    override fun adjustPosition(position: Int) = position + folderItemCount

    override fun isDataEnabled() = false

    /**
     * Returns true when the press is consumed: by search, by closing action mode, or by moving up
     * one level. It returns false at the beginning folder or the database root so the host can
     * handle it.
     */
    public override fun onBackPressed(): Boolean {
        if (handleSearchBack()) return true
        if (actionController!!.finishActionMode()) return true
        val currentFolder = state as LocalState
        val folder = playlistDB().getFolderByPath(
            currentFolder.path!!
        )
        val path = if (folder.path.isEmpty()) currentFolder.path!! else folder.path
        if (path != beginningFolder && path != playlistDB().rootFolder.path) {
            checkActionBarShadowVisibilityOnScroll()
            return true
        }
        return false
    }

    /**
     * Opens the parent of the current folder, taking the parent from the database record, or from
     * the raw path when the folder has no record. It does nothing at the database root or the
     * storage root, and never lets folderDepth go below zero.
     */
    fun checkActionBarShadowVisibilityOnScroll() {
        val folder = playlistDB().getFolderByPath(
            (state as LocalState).path!!
        )
        val currentFullPath = if (folder.path.isEmpty())
            (state as LocalState).path!!
        else
            folder.path
        val parentPath = if (folder.path.isEmpty())
            FileUtils.getParentPath(currentFullPath)
        else
            folder.parentPath
        // This is a plain string prefix check, e.g. beginningFolder "/storage/x/Music" with parent
        // "/storage/x" becomes "/storage/x", so back presses can keep climbing past it.
        if (parentPath != null && beginningFolder.startsWith(parentPath)) {
            beginningFolder = parentPath
        }
        if (parentPath != null && currentFullPath != playlistDB().rootFolder.path &&
            currentFullPath != FoldersChooserDialog.getStorageRoot()
        ) {
            if (folderDepth > 0) folderDepth--
            openFolder(parentPath)
        }
    }

    fun getCurrentPlaylist() {
        // mapCount is the same map handed to the adapter, so clearing it here empties the
        // adapter's cache too.
        mapCount.clear()
    }

    override fun isExtraPaddingEnabled() = allowPullRefresh

    fun getHeaderHolder() {
        getCurrentPlaylist()
        openFolder((state as LocalState).path)
    }

    override fun createDataObservable(): Observable<ItemProvider<*>> {
        // fromCallable defers reading actualData until the observable is subscribed, so the
        // database queries run wherever loadData subscribes.
        return Observable.fromCallable { actualData }
    }

    override fun createAdapter(audios: ItemProvider<*>): FolderAdapter {
        // The provider comes from actualData, so it is an AudiosAndFiles holding both the folder
        // list and the tracks.
        val files = audios as AudiosAndFiles
        val b_ = files.createItem()
        return FolderAdapter(
            b_, activity!!, b_.getActionController(this, true)!!,
            files.files,
            SingleActionFolderController(this, state as LocalState),
            mapCount, listView!!
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results other than RESULT_OK are dropped without reaching super.
        if (resultCode == Activity.RESULT_OK) {
            var handledByFolder = false
            // For folder actions, the chooser's callbackInt picks which adapter action controller
            // gets the result; super sees the result only if no controller handled it.
            if (SingleActionFolderController.isFolderAction(requestCode)) {
                val result = FoldersChooserDialog.getSureResult(intent, this, true)
                val callbackInt = result?.callbackInt
                if (callbackInt != null) {
                    val ac = (adapter as FolderAdapter?)?.getActionController(callbackInt)
                    handledByFolder = (ac as? ActivityResultHandler)
                        ?.handleActivityResult(requestCode, resultCode, intent) == true
                }
            }
            if (!handledByFolder) super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        applyStarFilter(filter)
    }

    override fun onItemClick(
        parent: AdapterView<*>, view: View, position_: Int, idArg: Long
    ) {
        val position = position_
        // E.g. with 2 folder entries, position 1 opens a folder, while position 5 reaches super as
        // track 3.
        if (folderItemCount > position) {
            // Folder taps are ignored while action mode is active.
            if (!actionController!!.isActive()) {
                val currentLocalState = (state as LocalState)
                // A stale entry from an earlier visit to a deeper level is dropped before saving,
                // e.g. depth 1 with 2 saved entries trims to 1, depth becomes 2, and the save
                // brings the list back to 2.
                if (currentLocalState.scrollPositionList.size > folderDepth) {
                    removeLastScrollPosition(currentLocalState)
                }
                folderDepth++
                saveCurrentScrollPosition(currentLocalState)
                openFolder((adapter as FolderAdapter).entriesFiles[position].path)
                // Defer scroll reset until new folder list arrives
                pendingScrollReset = true
            }
        } else {
            super.onItemClick(parent, view, position - folderItemCount, idArg)
        }
    }

    public override fun onDataLoaded(data: ItemProvider<*>, needToLoadBackup: Boolean, scrollTo: Boolean) {
        super.onDataLoaded(data, needToLoadBackup, scrollTo)
        val path = (state as LocalState).path!!
        // The root folder gets the home icon and every other folder gets the folder icon, both
        // resolved from theme attributes.
        if (path == playlistDB().rootFolder.path) {
            textCurrentDir.setCompoundDrawablesWithIntrinsicBounds(
                homeIconRes, 0, 0, 0
            )
        } else {
            textCurrentDir.setCompoundDrawablesWithIntrinsicBounds(
                folderIconRes, 0, 0, 0
            )
        }
        textCurrentDir.text = playlistDB().replaceSdcardPrefix(
            path
        )
        // Reset scroll to top only when navigating into a deeper folder.
        if (pendingScrollReset) {
            setScrollPosition(0, 0)
            pendingScrollReset = false
        } else {
            // Restore the saved scroll position after layout
            listView?.post {
                if ((state as LocalState).scrollPositionList.size > folderDepth) {
                    restoreScrollPosition(state)
                }
            }
        }
    }

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The path is settled before super starts the load, which reads it on another thread.
        val pathStr = (state as LocalState).path
        // A blank or missing path falls back to the beginning folder from FileUtils. The result is
        // made canonical so string comparisons against the root and the preference line up.
        val file = if (FileUtils.isBlank(pathStr) || !File(pathStr).exists()) {
            File(FileUtils.getBeginningFolder(true))
        } else {
            File(pathStr)
        }
        (state as LocalState).path = FileUtils.getCanonicalOrAbsolutePath(file)
        // The header is inserted at index 0 after super has built the view, so it sits above the
        // list.
        super.onViewCreated(view, savedInstanceState)
        (view as ViewGroup).addView(
            LayoutInflater.from(activity).inflate(
                R.layout.header_folders, view, false
            ), 0
        )
        textCurrentDir =
            view.findViewById(R.id.textTitle)
        starImage = view.findViewById(R.id.imageIcon)
        mapCount = HashMap()
        textCurrentDir.setOnClickListener(this)
        starImage.setOnClickListener(this)
        folderIconRes = ResourceUtils.resolveAttributeResourceId(R.attr.folderIcon, activity!!)
        homeIconRes = ResourceUtils.resolveAttributeResourceId(R.attr.homeIcon, activity!!)
        useColorFilter = ResourceUtils.resolveBooleanAttr(R.attr.useColorFilter, activity!!)
        updateStarIcon()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view-scoped cache and adapter resources are released here; the adapter's onDestroy
        // waits until the fragment itself is destroyed.
        mapCount.clear()
        adapter?.onRelease()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter?.onDestroy()
    }

    fun openFolder(path: String?) {
        (state as LocalState).path = path
        loadData()
        updateStarIcon()
    }

    override fun onNeedToRefresh(needToBackup: Boolean, pause: Boolean, position: Int?, toRemoveIds: ArrayList<Int>?) {
        // A refresh without backup drops every cached count, while a paused refresh removing
        // exactly one id evicts only that item's cached cover.
        if (!needToBackup) {
            mapCount.clear()
        } else if (pause && toRemoveIds != null && toRemoveIds.size == 1) {
            (adapter as FolderAdapter?)?.removeCachedCover(toRemoveIds[0])
        }
        super.onNeedToRefresh(needToBackup, pause, position, toRemoveIds)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The star toggles the preference. If the current folder is already the beginning
            // folder, it resets to root; otherwise the current folder becomes the beginning
            // folder. When the current folder is the root and already the beginning folder,
            // nothing changes.
            starImage.id -> {
                val isBeginningFolder = App.preferences.getString("beginningfolder", "") == (state as LocalState).path

                when {
                    isBeginningFolder && (state as LocalState).path != playlistDB().rootFolder.path -> {
                        App.preferences.edit().putString("beginningfolder", playlistDB().rootFolder.path).apply()
                        ToastHelper.showText(ResourceUtils.getStringById(R.string.non_root_folder_set))
                    }
                    !isBeginningFolder -> {
                        App.preferences.edit().putString("beginningfolder", (state as LocalState).path).apply()
                        ToastHelper.showText(ResourceUtils.getStringById(R.string.now_this_beggining_folder))
                    }
                }
                beginningFolder = App.preferences.getString("beginningfolder", "")!!
                updateStarIcon()
            }
            textCurrentDir.id -> {
                // Tapping the path title goes up one level unless action mode is active.
                if (actionController == null || !actionController!!.isActive()) checkActionBarShadowVisibilityOnScroll()
            }
        }
    }

    private fun updateStarIcon() {
        // The activated flag drives the drawable selector and also decides whether applyStarFilter
        // tints the star.
        if (App.preferences.getString("beginningfolder", "") == (state as LocalState).path) {
            starImage.setImageResource(ResourceUtils.resolveAttributeResourceId(R.attr.starIconBig, context!!))
            // trace for update drawable selector
            starImage.isActivated = true
        } else {
            starImage.setImageResource(ResourceUtils.resolveAttributeResourceId(R.attr.starEmptyIconBig, context!!))
            starImage.isActivated = false
        }

        applyStarFilter(AbsMainActivity.colorFilter)
    }

    private fun applyStarFilter(filter: ColorFilter?) {
        if (useColorFilter) {
            // Only the activated star is tinted, and only under themes that set useColorFilter.
            starImage.colorFilter = if (!starImage.isActivated) null else filter
        }
    }

    override fun onItemLongClick(
        parent: AdapterView<*>?, view: View, position: Int, id: Long
    ): Boolean {
        // Track positions are shifted past the folders. A folder is selected with its dots view as
        // the anchor, and long clicks return false while action mode is already active.
        if (!isFolderItem(position)) {
            return super.onItemLongClick(parent, view, position - folderItemCount, id)
        }
        if (actionController!!.isActive()) {
            return false
        }
        val holder = view.findViewById<View>(R.id.imageDots)
        (adapter as FolderAdapter).selectItem(position, holder)
        return true
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)
        // Depth is rebuilt from the saved scroll positions, one per level entered.
        folderDepth = (state as LocalState).scrollPositionList.size
    }

    private fun isFolderItem(position: Int): Boolean = position < folderItemCount

    fun getFolderAt(position: Int): LocalFolder = (adapter as FolderAdapter).entriesFiles[position]

    companion object {
        /**
         * Evaluated once, when the companion is initialized: "/storage" if it exists and can be
         * listed, otherwise "/mnt".
         */
        val rootDirectory: String = run {
            val file = File("/storage")
            if (file.exists() && file.list() != null) "/storage" else "/mnt"
        }

        /**
         * Recursive: it matches every track whose _data lies anywhere under the folder. E.g.
         * "/music/" is trimmed to "/music", giving the pattern "/music/%", which also matches
         * nested subfolders. The cursor is closed once the list is built.
         */
        fun loadFolderTracks(folder: File): ArrayList<LocalAudio> {
            val path = FileUtils.getCanonicalOrAbsolutePath(folder)
            return playlistDB().db.query(
                "alltracks", PlaylistDB.COLUMNS, "_data LIKE ? ESCAPE '\\' ",
                arrayOf(escapeLike(path.trimEnd('/')) + "/%"), null, null,
                LocalTrackItem.getSortOrder(App.preferences, DataSource.ItemType.FOLDER)
            ).let { c ->
                LocalAudio.listFromCursor(c, App.preferences.getBoolean("sortFolder_check", false))
                    .also { c.close() }
            }
        }

        /**
         * The backslash is escaped first so the escapes added for % and _ are not doubled, e.g.
         * "a_b%" becomes "a\_b\%".
         */
        private fun escapeLike(s: String): String =
            s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

        /**
         * Matches only tracks whose parent column equals parent exactly. With an empty name the
         * pattern "%%" accepts every such track, which is how actualData lists a folder's direct
         * tracks.
         */
        fun loadTracksInFolder(parent: String, name: String): ArrayList<LocalAudio> {
            return playlistDB().db.query(
                "alltracks", PlaylistDB.COLUMNS, "parent = ? AND _data LIKE ? ",
                arrayOf(parent, "%$name%"), null, null, LocalTrackItem.getSortOrder(App.preferences, DataSource.ItemType.FOLDER)
            ).let { c ->
                LocalAudio.listFromCursor(c, App.preferences.getBoolean("sortFolder_check", false))
                    .also { c.close() }
            }
        }
    }

    private val actualData: AudiosAndFiles
        get() {
            val rootFolder = playlistDB().rootFolder
            val folder = (state as LocalState).path!!
            val root = folder == rootFolder.path
            var currentFolder = if (root || folder.isEmpty()) {
                rootFolder.path
            } else {
                val folderCurrent = playlistDB().findFolderByPath(folder)
                if (folderCurrent.name.isEmpty()) {
                    folder
                } else {
                    folderCurrent.path
                }
            }
            val folders = playlistDB().getFolders(currentFolder, false)
            val cursor = loadTracksInFolder(currentFolder, "")
            (state as LocalState).path = currentFolder
            return AudiosAndFiles(LocalAudios((state as LocalState).clone(), cursor), folders)
        }
}
