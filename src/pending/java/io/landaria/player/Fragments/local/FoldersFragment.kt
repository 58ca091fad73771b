/*
 * Browses local audio by folder: subfolders and tracks come from the playlist database and are
 * shown in one list, with subfolders first and tracks after them. The current path lives in the
 * shared LocalState and is the single source for loading. openFolder writes that path, reloads the
 * data and redraws the star, and folderData resolves the path again each time the data observable
 * is subscribed. folderDepth is kept alongside the state's saved list positions, so that going
 * into a folder saves the scroll position and coming back restores it. A header shows the folder
 * title and a star that marks the beginning folder, which is stored in preferences.
 */
package io.landaria.player.Fragments.local

import io.landaria.player.Utils.ResourceUtils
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
import io.landaria.player.Adapters.DotsMenuListener
import io.landaria.player.Adapters.FoldersAdapter
import io.landaria.player.Datas.AudioData
import io.landaria.player.Datas.FolderData
import io.landaria.player.Datas.local.LocalItem
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalTrackList
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.FoldersChooserDialog
import io.landaria.player.Helpers.PlaylistDB
import io.landaria.player.Helpers.ResultHandler
import io.landaria.player.Helpers.actioncontroller.SingleActionFolderController
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.MessageHelper
import io.landaria.player.sorting.modes.SortMode
import java.io.File

class FoldersFragment : AbsTracksLocalFragment<FoldersAdapter>(), View.OnClickListener {
    /**
     * Фолдер на котором стоит звездочка
     */
    private var beginningFolder: String = App.preferences.getString("beginningfolder", "")

    private lateinit var textCurrentDir: TextView
    private lateinit var starImage: ImageView
    /**
     * Created in onViewCreated and handed to the adapter, so it must exist before createAdapter
     * runs. It is cleared on resume, on reloadFolder and when a selection is restored without a
     * refresh.
     */
    private lateinit var mapCount: MutableMap<String, String>

    /**
     * Number of folder levels entered, measured against the size of listPositions. It starts at
     * that stack's size in onCreate and never goes below 0 in navigateUp.
     */
    private var folderDepth = 0
    private var smallFolderIconRes: Int = 0
    private var phoneIconRes: Int = 0
    private var startImageColored: Boolean = false
    private var isNeedFilter = false

    /**
     * Set after a subfolder is opened, so the next loadData scrolls to the top instead of
     * restoring a saved position.
     */
    private var scrollToTopPending = false

    private val folderData: FolderData
        get() {
            val rootFolder = playlistDB().rootFolder

            // Throws if the path was never set; onViewCreated fills it in before any load.
            val currentFolder = (mainState as LocalState).folderPath!!
            // A non-root, non-empty path is swapped for the database folder's path when that
            // folder has a title. Otherwise the raw path stays, and an empty path falls back to
            // the root.
            val currentFolderPath = if (currentFolder != rootFolder.path && currentFolder.isNotEmpty()) {
                val localFolder = playlistDB().getFolderByPath(currentFolder)
                if (localFolder.title.isNotEmpty()) localFolder.path else currentFolder
            } else rootFolder.path
            val folders = playlistDB().getSubFolders(currentFolderPath, false)
            val tracks = queryTracks(currentFolderPath, "")

            (mainState as LocalState).folderPath = currentFolderPath
            return FolderData(LocalTrackList((mainState as LocalState).clone(), tracks), folders)
        }

    override fun isFilterEnabled(): Boolean = isNeedFilter

    /**
     * fromCallable defers the database queries until subscription, so the folder path is read at
     * load time and not when the observable is built.
     */
    override fun createDataObservable(): Observable<AudioData<*>> =
            Observable.fromCallable<AudioData<*>> { folderData }

    override fun createAdapter(audios: AudioData<*>): FoldersAdapter {
        // A smart cast: any data other than FolderData throws here.
        audios as FolderData
        return FoldersAdapter(audios.trackList,
                activity!!,
                audios.trackList.createListController(this@FoldersFragment, true)!!,
                audios.folders,
                SingleActionFolderController(this, mainState as LocalState),
                mapCount,
                listView!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        // Only folder request codes are offered to the adapter's item action at the chosen
        // position, and only a ResultHandler returning true stops the result from reaching super.
        // A result that is not OK returns early and super never sees it.
        val stopProcess = if (SingleActionFolderController.isFolderRequestCode(requestCode)) {
            val position = FoldersChooserDialog.parseResult(data, this@FoldersFragment, true)?.itemPosition
            if (position != null)
                (adapter?.getItemAction(position) as? ResultHandler)?.handleResult(requestCode, resultCode, data) == true
            else false
        } else false
        if (!stopProcess)
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun applyColorFilter(filter: ColorFilter?) {
        super.applyColorFilter(filter)
        applyStarTint(filter)
    }

    override fun loadData(data: AudioData<*>, refresh: Boolean, silent: Boolean) {
        super.loadData(data, refresh, silent)
        val currentFolder = (mainState as LocalState).folderPath!!
        // The phone icon marks the database root; every other folder gets the small folder icon.
        if (currentFolder == playlistDB().rootFolder.path)
            textCurrentDir.setCompoundDrawablesWithIntrinsicBounds(phoneIconRes, 0, 0, 0)
        else
            textCurrentDir.setCompoundDrawablesWithIntrinsicBounds(smallFolderIconRes, 0, 0, 0)
        textCurrentDir.text = playlistDB().getFolderTitle(currentFolder)

        if (scrollToTopPending) {
            scrollListTo(0, 0)
            scrollToTopPending = false
        } else
            listView?.post {
                if ((mainState as LocalState).listPositions.size > folderDepth)
                    restoreListPosition(mainState)
            }
    }

    override fun onSelectionRestored(refresh: Boolean, silent: Boolean, count: Int?, positions: ArrayList<Int>?) {
        // A full load resets the cached counts. A silent refresh of exactly one position redraws
        // only that item instead of the whole list.
        if (!refresh)
            mapCount.clear()
        else if (silent && positions != null && positions.size == 1) {
            adapter?.refreshItem(positions[0])
        }
        super.onSelectionRestored(refresh, silent, count, positions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        folderDepth = (mainState as LocalState).listPositions.size
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rootView = view as ViewGroup
        val headerView = LayoutInflater.from(activity).inflate(R.layout.include_fs_title, rootView, false)
        // The title header is inserted as the root view's first child, above the list.
        rootView.addView(headerView, 0)

        textCurrentDir = rootView.findViewById(R.id.textTitle)
        starImage = rootView.findViewById(R.id.imageIcon)

        mapCount = HashMap()
        textCurrentDir.setOnClickListener(this)
        starImage.setOnClickListener(this)
        smallFolderIconRes = ResourceUtils.resolveAttributeResourceId(R.attr.list_folder_icon_small_folder, activity!!)
        phoneIconRes = ResourceUtils.resolveAttributeResourceId(R.attr.list_folder_icon_small_phone, activity!!)
        startImageColored = ResourceUtils.resolveBooleanAttr(R.attr.list_folder_start_image_colored, activity!!)

        val currentFolderPath = (mainState as LocalState).folderPath
        // A stored path that is invalid or no longer exists on disk falls back to the default
        // folder. The canonical form is stored so that later string comparisons with the root and
        // the beginning folder match.
        val currentFolder = if (FileUtils.isInvalidPath(currentFolderPath) || !File(currentFolderPath).exists()) {
            File(FileUtils.getDefaultFolderPath(true))
        } else
            File(currentFolderPath)

        (mainState as LocalState).folderPath = FileUtils.getCanonicalPath(currentFolder)
        updateStarImage()
    }

    override fun onResume() {
        super.onResume()
        clearMapCount()
        // Counts are cleared first so the refreshed folders are counted again.
        adapter?.refreshFolders()
    }

    override fun supportsMultiSelect(): Boolean = false

    private fun updateStarImage() {
        // Compares against the stored preference, not the beginningFolder field, which navigateUp
        // may have changed in memory.
        if (App.preferences.getString("beginningfolder", "") == (mainState as LocalState).folderPath) {
            starImage.setImageResource(ResourceUtils.resolveAttributeResourceId(R.attr.list_folder_indicator_star_image_active, context!!))
            starImage.isActivated = true
        } else {
            starImage.setImageResource(ResourceUtils.resolveAttributeResourceId(R.attr.list_folder_indicator_star_image, context!!))
            starImage.isActivated = false
        }
        applyStarTint(AbsMainActivity.colorFilter)
    }

    private fun applyStarTint(filter: ColorFilter?) {
        // Acts only when the theme asks for a coloured star: the active star takes the filter and
        // the inactive one has its filter cleared.
        if (startImageColored) starImage.setColorFilter(if (starImage.isActivated) filter else null)
    }

    /**
     * Folders take the first adapter positions; tracks follow them.
     */
    private fun isFolderPosition(position: Int): Boolean =
            position < adapter!!.folders.size

    fun navigateUp() {
        var currentFolder = (mainState as LocalState).folderPath
        val mLocalFolder = playlistDB().getFolderByPath(currentFolder!!)

        val sParent: String?
        if (mLocalFolder.path.isEmpty()) {
            currentFolder = (mainState as LocalState).folderPath!!
            sParent = FileUtils.getParentPath(currentFolder)
        } else {
            currentFolder = mLocalFolder.path
            sParent = mLocalFolder.parentPath
        }

        // Если начальный фолдер внутри родительского, выставляем родительский как новый начальный
        if (sParent != null && beginningFolder.startsWith(sParent)) {
            beginningFolder = sParent
        }

        // Не выходим за пределы корневого фолдера
        if (sParent != null && currentFolder != playlistDB().rootFolder.path &&
                currentFolder != FoldersChooserDialog.rootPath) {
            if (folderDepth > 0) {
                folderDepth--
            }
            openFolder(sParent)
        }
    }

    fun openFolder(sFolderPath: String?) {
        (mainState as LocalState).folderPath = sFolderPath
        reloadData()
        updateStarImage()
    }

    override fun onBackPressed(): Boolean {
        if (consumeBackPress() || multiChoiceController!!.handleBackPressed()) return true

        val mLocalFolder = playlistDB().getFolderByPath((mainState as LocalState).folderPath!!)
        val currentFolder = if (!mLocalFolder.path.isEmpty()) mLocalFolder.path else (mainState as LocalState).folderPath!!
        // Returning false at the beginning folder or the root lets the host handle back. Anywhere
        // else one level is climbed and the press is consumed.
        if (currentFolder == beginningFolder || currentFolder == playlistDB().rootFolder.path) {
            return false
        }
        navigateUp()
        return true
    }

    override fun onClick(view: View) {
        when (view.id) {
            starImage.id -> {
                val isBeginningDir = App.preferences.getString("beginningfolder", "") == (mainState as LocalState).folderPath
                // The star toggles. Clearing it at a non-root folder resets the preference to the
                // root. Setting it stores the current folder. When the current folder is both the
                // beginning folder and the root, nothing changes except the redraw.
                if (isBeginningDir && (mainState as LocalState).folderPath != playlistDB().rootFolder.path) {
                    App.preferences.edit().putString("beginningfolder", playlistDB().rootFolder.path).apply()
                    beginningFolder = playlistDB().rootFolder.path
                    MessageHelper.showToast(ResourceUtils.getStringById(R.string.beginning_folder_msg_reset))
                } else if (!isBeginningDir) {
                    App.preferences.edit().putString("beginningfolder", (mainState as LocalState).folderPath).apply()
                    beginningFolder = (mainState as LocalState).folderPath!!
                    MessageHelper.showToast(ResourceUtils.getStringById(R.string.beginning_folder_msg_set))
                }
                updateStarImage()
            }
            // The title works as an "up" button, but not while multi-choice is active.
            textCurrentDir.id -> if (multiChoiceController?.isActive() != true) navigateUp()
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        if (adapter!!.folders.size > i) {
            if (multiChoiceController!!.isActive()) return
            // Drops a stale position saved deeper than this level before saving the current one,
            // keeping one saved entry per level.
            if ((mainState as LocalState).listPositions.size > folderDepth)
                removeListPosition(mainState)
            folderDepth++
            saveListPosition(mainState)
            openFolder(adapter!!.folders[i].path)
            scrollToTopPending = true
        } else
            super.onItemClick(parent, view, i - adapter!!.folders.size, l)
    }


    override fun onItemLongClick(adapterView: AdapterView<*>?, view: View, i: Int, l: Long): Boolean {
        if (isFolderPosition(i)) {
            // In multi-choice mode a long press on a folder is refused; otherwise it opens the
            // folder's menu anchored at its dots icon.
            if (multiChoiceController!!.isActive()) return false
            (adapter!! as DotsMenuListener).onDotsClick(i,
                    view.findViewById(R.id.imageDots))
            return true
        }
        return super.onItemLongClick(adapterView, view, i - adapter!!.folders.size, l)
    }

    /**
     * The inverse of the click shift: track 2 with 3 folders sits at list index 5.
     */
    override fun toTrackPosition(i: Int): Int = i + adapter!!.folders.size

    override fun isFastScrollEnabled(): Boolean = false

    fun clearMapCount() {
        mapCount.clear()
    }

    /**
     * Clears the counts and reopens the current path, which reloads the data and redraws the star.
     */
    fun reloadFolder() {
        clearMapCount()
        openFolder((mainState as LocalState).folderPath)
    }

    /**
     * Indexes the folder list directly, so the position must be below the folder count.
     */
    fun getFolderAt(position: Int): LocalFolder =
            adapter!!.folders[position]


    companion object {

        /**
         * Evaluated once when the class loads: "/storage" if it exists and can be listed,
         * otherwise "/mnt".
         */
        val storagePath = if (File("/storage").let { it.exists() && it.list() != null })
            "/storage"
        else
            "/mnt"

        /**
         * Returns only direct children, by exact match on the parent column. The filter is
         * substring-matched on _data without escaping, so % or _ in it act as wildcards, and an
         * empty filter gives "%%", which matches every track.
         */
        fun queryTracks(path: String, filter: String): ArrayList<LocalAudio> {
            val cursor = playlistDB().db.query("alltracks",
                    PlaylistDB.trackColumns,
                    "parent = ? AND _data LIKE ? ",
                    arrayOf(path, "%$filter%"),
                    null,
                    null,
                    LocalItem.sortOrder(App.preferences, SortMode.defaultMode()))
            val tracks = LocalAudio.fromCursor(cursor, App.preferences.getBoolean("sortFolder_check", false))
            cursor.close()
            return tracks
        }

        /**
         * Backslashes are escaped first so the escapes added after them are not doubled. Example:
         * "a_b%" becomes "a\_b\%".
         */
        private fun escapeLike(s: String): String =
                s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

        /**
         * Returns every track below the folder at any depth, by path prefix. Trimming the trailing
         * slash before appending "/%" makes both "/music" and "/music/" give "/music/%", which
         * does not match "/musicx/…".
         */
        fun queryFolderTracks(folder: File): ArrayList<LocalAudio> {
            val folderPath = FileUtils.getCanonicalPath(folder)
            val cursor = playlistDB().db.query("alltracks",
                    PlaylistDB.trackColumns,
                    "_data LIKE ? ESCAPE '\\' ",
                    arrayOf("${escapeLike(folderPath.trimEnd('/'))}/%"),
                    null,
                    null,
                    LocalItem.sortOrder(App.preferences, SortMode.defaultMode()))
            val tracks = LocalAudio.fromCursor(cursor, App.preferences.getBoolean("sortFolder_check", false))
            cursor.close()
            return tracks
        }
    }
}
