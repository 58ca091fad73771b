/*
 * Serves as the base for dialogs that add a list of tracks, taken from the "tracks" argument, to a
 * playlist. onViewCreated binds the list, count text and create button, loads the tracks, and
 * reattaches this dialog as callback to any NewPlaylistDialog already shown under its tag, so a
 * recreated host still receives its result. The create button opens that dialog unless a media
 * scan is running. Subclasses supply itemCount, which feeds both the count text and the
 * new-playlist dialog.
 */
package io.landaria.player.Dialogs

import android.annotation.SuppressLint
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ToastHelper

abstract class AbsToPlaylistDialog<T : AbsAudio> : PullableDialog(), View.OnClickListener, NewPlaylistDialog.NewPlaylistCallbacks, AdapterView.OnItemClickListener {

    /**
     * Every lateinit field here is set in onViewCreated, and reading one earlier throws.
     */
    private lateinit var buttonCreateNew: View
    protected lateinit  var audios: List<T>
    protected lateinit var listView: ListView

    protected lateinit var textCount: TextView

    override fun getFixedHeight() = resources.getDimensionPixelSize(R.dimen.dialog_to_playlist_height)

    override val layoutId: Int
        get() = R.layout.dialog_to_playlist


    /**
     * The create button's background is tinted only when coloredTheme is set.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        if (coloredTheme) {
            buttonCreateNew.background.setColorFilter(filter)
        }
    }

    override fun onRefresh(view: View) {
        //не плохо бы кнопку refresh обновлять
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        listView = view.findViewById<View>(R.id.playlistsListView) as ListView
        textCount = view.findViewById<View>(R.id.edtTrackCount) as TextView
        buttonCreateNew = view.findViewById(R.id.buttonCreateNew)
        buttonCreateNew.setOnClickListener(this)
        listView.onItemClickListener = this
        // The "tracks" argument must be present, or the non-null assertion throws.
        audios = arguments!!.getParcelableArrayList("tracks")!!
        // The tag has to match the one used when showing the dialog in onClick.
        val dialog = activity!!.supportFragmentManager.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?
        if (dialog != null) {
            dialog.setNewPlaylistCallbacks(this)
        }
    }

    abstract val itemCount: Int

    @SuppressLint("StringFormatInvalid")
    protected fun updateCountText() {
        // For example, itemCount 3 fills the format's placeholder with 3.
        textCount.text = getString(R.string.track_count_format, itemCount)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // During a scan a generic error toast is shown instead of the new-playlist dialog.
            R.id.buttonCreateNew -> if (MediaScanner.isScanning()) {
                ToastHelper.showGenericError()
            } else {
                // The subclass's itemCount is forwarded as plsCount.
                val dialog = NewPlaylistDialog.newInstance(1, plsCount = itemCount)
                dialog.setNewPlaylistCallbacks(this)
                dialog.show(activity!!.supportFragmentManager, "NewPlaylistDialog")
            }
        }
    }
}
