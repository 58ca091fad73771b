package io.landaria.player.Dialogs

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.R
import io.landaria.player.Utils.FileUtils
import java.io.File

/**
 * A folder picker. The user walks the folder tree from a start folder; in single mode "choose"
 * returns the folder shown, otherwise "choose" marks or unmarks it and "done" returns every marked
 * folder. The statics handle the system tree picker that grants write access to an SD card.
 */
class FoldersChooserDialog : BaseDialog() {

    /**
     * What a caller gets back after the system picker: the bundle it stored in its arguments under
     * "callback", and the int that bundle carries.
     */
    class SureResult(val callback: Bundle?) {
        val callbackInt: Int?
            get() = callback?.takeIf { it.containsKey("callback_int") }?.getInt("callback_int")
    }

    private var onSelected: ((Set<String>, Int) -> Unit)? = null
    private lateinit var currentPath: String
    private val selected = LinkedHashSet<String>()
    private lateinit var pathView: TextView
    private lateinit var chooseButton: Button
    private lateinit var adapter: ArrayAdapter<String>

    private val requestKey get() = arguments!!.getInt("key")
    private val singleChoice get() = arguments!!.getBoolean("single")

    fun setOnSelected(listener: (Set<String>, Int) -> Unit) {
        onSelected = listener
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = activity!!
        currentPath = savedInstanceState?.getString("path") ?: arguments!!.getString("path") ?: rootPath
        if (!File(currentPath).isDirectory) currentPath = rootPath
        selected.addAll(savedInstanceState?.getStringArrayList("selected") ?: arguments!!.getStringArrayList("selected") ?: arrayListOf())

        pathView = TextView(context)
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, ArrayList())
        val listView = ListView(context).apply {
            adapter = this@FoldersChooserDialog.adapter
            setOnItemClickListener { _, _, position, _ ->
                val name = this@FoldersChooserDialog.adapter.getItem(position)!!
                openFolder(if (name == "..") FileUtils.getParentPath(currentPath) ?: currentPath else FileUtils.combinePath(currentPath, name))
            }
        }
        chooseButton = Button(context).apply {
            setOnClickListener {
                if (singleChoice) {
                    deliver(setOf(currentPath))
                } else {
                    if (!selected.remove(currentPath)) selected.add(currentPath)
                    updateChooseButton()
                }
            }
        }
        val buttons = LinearLayout(context).apply {
            addView(chooseButton)
            if (!singleChoice) {
                addView(Button(context).apply {
                    setText(R.string.ok)
                    setOnClickListener { deliver(selected) }
                })
            }
        }
        openFolder(currentPath)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(pathView)
            addView(listView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons)
        }
    }

    private fun openFolder(path: String) {
        currentPath = path
        pathView.text = path
        val folders = File(path).listFiles { f -> f.isDirectory && !f.isHidden }
                ?.map { it.name }?.sortedWith(String.CASE_INSENSITIVE_ORDER) ?: emptyList()
        adapter.clear()
        if (FileUtils.getParentPath(path) != null) adapter.add("..")
        adapter.addAll(folders)
        updateChooseButton()
    }

    private fun updateChooseButton() {
        chooseButton.setText(if (!singleChoice && selected.contains(currentPath)) R.string.cancel else R.string.choose_folder)
    }

    private fun deliver(paths: Set<String>) {
        onSelected?.invoke(LinkedHashSet(paths), requestKey)
        dismiss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::currentPath.isInitialized) outState.putString("path", currentPath)
        outState.putStringArrayList("selected", ArrayList(selected))
    }

    companion object {
        private const val prefSdcardUri = "sdcard_tree_uri_"

        /**
         * The top of the storage tree: /storage where it can be listed, else /mnt.
         */
        val rootPath: String = File("/storage").let { if (it.exists() && it.list() != null) "/storage" else "/mnt" }

        fun getStorageRoot() = rootPath

        fun newInstance(key: Int, path: String, singleChoice: Boolean, selected: ArrayList<String> = arrayListOf()) =
                FoldersChooserDialog().apply {
                    arguments = Bundle().apply {
                        putInt("key", key)
                        putString("path", path)
                        putBoolean("single", singleChoice)
                        putStringArrayList("selected", selected)
                    }
                }

        private fun treeIntent() = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)

        /**
         * Opens the system folder picker; the folder picked there comes back to the fragment's
         * onActivityResult under requestCode.
         */
        fun chooseFolder(fragment: Fragment, requestCode: Int) {
            fragment.startActivityForResult(treeIntent(), requestCode)
        }

        /**
         * Asks the user to pick the SD card root in the system picker, which grants the app
         * write access to the card.
         */
        fun startSdcardPermissionRequest(fragment: Fragment, requestCode: Int) = chooseFolder(fragment, requestCode)

        /**
         * Keeps the access to the tree the user picked, remembers it for its SD card and returns
         * the picked folder's path; null when nothing usable was picked.
         */
        fun getResultPath(data: Intent?): String? {
            val uri = data?.data ?: return null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                App.instance.contentResolver.takePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }
            val path = NeoFile.uriToPath(uri.toString()) ?: return null
            val volume = NeoFile.findSdCardRoot(path)
            if (volume != null) {
                App.preferences.edit().putString(prefSdcardUri + volume, uri.toString()).apply()
            }
            return path
        }

        /**
         * The tree uri stored for the SD card mounted at volume, or null.
         */
        fun getSdcardUri(volume: String): String? = App.preferences.getString(prefSdcardUri + volume, null)

        /**
         * True while the app still holds write access to the tree stored for that card.
         */
        fun hasSdcardPermission(sdCardRoot: String): Boolean {
            val uri = getSdcardUri(sdCardRoot) ?: return false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false
            return App.instance.contentResolver.persistedUriPermissions.any {
                it.uri == Uri.parse(uri) && it.isWritePermission
            }
        }

        /**
         * Handles the picker's answer to startSdcardPermissionRequest and hands back what the
         * fragment stored under "callback"; null when nothing was picked.
         */
        fun parseSureResult(data: Intent?, fragment: Fragment): SureResult? {
            getResultPath(data) ?: return null
            return SureResult(fragment.arguments?.getBundle("callback"))
        }

        /**
         * Like parseSureResult. With clear set, the stored callback is removed from the
         * fragment's arguments, so it is not handed out twice.
         */
        fun getSureResult(data: Intent?, fragment: Fragment, clear: Boolean): SureResult? {
            val result = parseSureResult(data, fragment) ?: return null
            if (clear) fragment.arguments?.remove("callback")
            return result
        }

        /**
         * Renames the folder in place, through the SD card tree when the card is read-only.
         */
        fun renameFolder(folder: File, name: String): Boolean {
            return if (NeoFile.isReadOnlySdCard(folder.path)) {
                NeoFile.newInstanceCheckSdcard(folder).rename(name)
            } else {
                folder.renameTo(File(folder.parentFile, name))
            }
        }
    }
}
