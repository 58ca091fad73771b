/*
 * Asks the user to confirm deleting one cached audio file and then deletes it. onCreate reads the
 * path, track, index and plugin id from the arguments. onViewCreated uses the file and track to
 * fill in the description, so it depends on onCreate having run first. When the delete button is
 * pressed, the "don't ask" choice is saved and the file is deleted. On success the file's row is
 * removed from "alltracks" (unless a scan is running), the plugin and the activity are told, and a
 * toast is shown.
 */
package io.landaria.player.Dialogs

import io.landaria.player.Utils.truncate
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import io.landaria.player.App
import io.landaria.player.Datas.NeoFile
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.vk.api.model.VkAudio
import java.io.File

class DeleteCacheDialog : BaseColoredDialog(), View.OnClickListener {
    override fun getFixedWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.alert_max_width)
    }

    override val layoutId: Int
        get() = R.layout.dialog_delete_cache

    private var checkDrawable: Drawable? = null


    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        if (coloredTheme) buttonDelete.background.colorFilter = colorFilter
        // The check layer of the checkbox icon is tinted with the same filter as the theme; it
        // stays null when the icon is not a LayerDrawable, and is then skipped.
        if (checkDrawable != null) checkDrawable!!.colorFilter = colorFilter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkBox = view.findViewById<View>(R.id.checkBoxDontAsk) as CheckBox
        val drawable = ResourceUtils.resolveDrawable(R.attr.checkBox_locked, context!!)
        checkBox.setButtonDrawable(drawable)
        // Only a LayerDrawable can yield the layer with id R.id.check.
        if (drawable is LayerDrawable) {
            checkDrawable = drawable.findDrawableByLayerId(R.id.check)
        }

        buttonDelete = view.findViewById(R.id.buttonDelete)
        buttonDelete.setOnClickListener(this)
        val name = view.findViewById<View>(R.id.tv_description) as TextView
        // The file length in bytes is divided by 1024 × 1024; for example, 5,242,880 bytes gives
        // "5.00 mb". String.format uses the default locale, so the decimal separator may be a
        // comma.
        val size = file.length() / 1048576f
        val sizes = String.format("%.2f mb", size)
        // The format string receives both artist fields, each cut to 250 characters, plus the file
        // name and the size text, in that order.
        name.text = Html.fromHtml(String.format(getString(R.string.delete_cache_strings),
                truncate(audio.artist2, 250), truncate(audio.artistName, 250),
                file.name, sizes))
    }

    private lateinit var checkBox: CheckBox

    private lateinit var buttonDelete: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every argument is dereferenced with !!, so a dialog built without newInstance fails
        // here.
        file = File(arguments!!.getString(pathKey)!!)
        fromPlayback = arguments!!.getBoolean("fromPlayback")
        trackIndex = arguments!!.getInt("index_track")
        pluginId = arguments!!.getString(pluginIdKey)!!
        audio = ((arguments!!.getParcelable("track")) as AbsAudio?)!!
    }

    private lateinit var pluginId: String

    private lateinit var file: File
    private lateinit var audio: AbsAudio
    private var fromPlayback: Boolean = false
    private var trackIndex: Int = 0


    override fun onClick(v: View) {
        val activity = activity as MainActivity
        val editor = App.preferences.edit()
        // The preference is written before deleting, so it is saved whether or not the delete
        // succeeds.
        editor.putBoolean("cache_no_ask", checkBox.isChecked)
                .apply()
        // The file is deleted through NeoFile rather than File, and the returned boolean decides
        // between the success and error branches.
        if (NeoFile.newInstanceCheckSdcard(file).delete()) {
            val path = file.path
            if (!MediaScanner.isScanning())
                // The row is removed from "alltracks" only while no scan runs.
                playlistDB().db.delete("alltracks", "_data = ?", arrayOf(path))
            // The plugin gets the path, an owner id only when the track is a VkAudio (null
            // otherwise), and the track duration in milliseconds.
            App.pluginController.findPlugin(pluginId).onPathUpdated(path, (audio as? VkAudio)?.ownerId, audio.durationMs)
            activity.refreshCacheState()
            ToastHelper.showResource(R.string.deleted)
        } else {
            ToastHelper.showResource(R.string.error)
        }
        // The dialog closes in both branches.
        dismiss()
    }

    companion object {
        /**
         * These keys are shared by newInstance and onCreate; changing one side alone breaks
         * reading the arguments.
         */
        var pathKey = "path"
        var pluginIdKey = "pluginId"

        /**
         * The value i is stored under "index_track" and read back into trackIndex in onCreate.
         */
        fun newInstance(path: String, musicTrack: AbsAudio, i: Int, pluginId: String): DeleteCacheDialog {
            val b = Bundle()
            b.putString(pathKey, path)
            b.putParcelable("track", musicTrack)
            b.putInt("index_track", i)
            b.putString(pluginIdKey, pluginId)
            val dialog = DeleteCacheDialog()
            dialog.arguments = b
            return dialog
        }
    }
}
