/*
 * Shows the download queue held by DownloadingService in a fixed-size themed dialog and lets the
 * user pause, resume, retry, remove or clear downloads. onViewCreated builds the
 * ServiceConnection, and onStart later starts and binds the service with it, so onViewCreated must
 * run first. On connect, the dialog registers itself as the service listener, fills the adapter
 * with the service's list and scrolls to DownloadingService.currentIndex. Row clicks and the two
 * buttons call the service and then refresh the adapter. Progress callbacks patch only the
 * on-screen row, while removals and state changes redraw the whole list; onStop clears the
 * listener and unbinds.
 */
package io.landaria.player.Dialogs

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.SimpleListAdapter
import io.landaria.player.Datas.main.DownloadData
import io.landaria.player.R
import io.landaria.player.Services.DownloadingService
import io.landaria.player.Utils.ResourceUtils
import java.util.ArrayList

class DownloadingDialog : AbsThemedDialog(), View.OnClickListener, DownloadingService.Listener {
    private var connection: ServiceConnection? = null
    private var listView: ListView? = null
    /**
     * Created on the first connect and reused on later reconnects, where only its items are
     * replaced.
     */
    private var adapter: DownloadAdapter? = null
    /**
     * Null until the binding completes and again after a disconnect, so every call on it uses ?.
     * and clicks made before binding do nothing.
     */
    private var service: DownloadingService? = null
    private lateinit var buttonDelete: View

    override val layoutId: Int
        get() = R.layout.dialog_downloading

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_width)

    override fun getFixedHeight() = resources.getDimensionPixelSize(R.dimen.dialog_height)

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        super.onViewCreated(root, savedInstanceState)

        buttonDelete = root.findViewById(R.id.buttonDelete)
        buttonDelete.setOnClickListener(this)
        root.findViewById<View>(R.id.bRemoveDownloaded).setOnClickListener(this)
        listView = root.findViewById<View>(R.id.entriesList) as ListView

        dimBackground = ResourceUtils.resolveBooleanAttr(R.attr.dim_alert_background, activity!!)

        // Only built here; binding happens in onStart, whose connection!! depends on this having
        // run.
        connection = object : ServiceConnection {
            override fun onServiceConnected(classname: ComponentName, obj: IBinder) {
                val binder = obj as DownloadingService.LocalBinder
                service = binder.getService()
                service!!.setListener(this@DownloadingDialog)
                // A null list from the service becomes an empty list, so the adapter always
                // receives a list.
                val downloads = service!!.getDownloadsList() ?: arrayListOf()
                if (adapter == null) {
                    adapter = DownloadAdapter(activity!!, downloads)
                } else {
                    adapter!!.setItems(downloads)
                }
                listView!!.adapter = adapter
                listView!!.setSelection(DownloadingService.currentIndex)
            }

            override fun onServiceDisconnected(classname: ComponentName) {
                service = null
            }
        }

        // With the only_main_color theme attribute, the delete button's background is tinted with
        // the shared activity color filter.
        if (ResourceUtils.resolveBooleanAttr(R.attr.only_main_color, context!!)) {
            buttonDelete.background.setColorFilter(AbsMainActivity.colorFilter)
        }
    }

    /**
     * Rows are never recycled: every getView inflates a fresh layout, picked by whether the entry
     * has finished.
     */
    private inner class DownloadAdapter(context: Context, list: ArrayList<DownloadData>) : SimpleListAdapter<DownloadData>(context, list), View.OnClickListener {
        private val playIcon = ResourceUtils.resolveAttributeResourceId(R.attr.pause, context)
        private val errorStateIcon = ResourceUtils.resolveAttributeResourceId(R.attr.error_state, context)
        private val cancelIcon = ResourceUtils.resolveAttributeResourceId(R.attr.cancel, context)

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val entry = getItemAt(position)
            val view: View
            if (entry.state != DownloadData.STATE_FINISHED) {
                view = inflateView(R.layout.item_download, parent)
                val stateImg = view.findViewById<ImageView>(R.id.stateImg)
                val removeDownload = view.findViewById<View>(R.id.removeDownload)
                // The position is stored in the tag so the shared onClick can find which entry was
                // tapped.
                removeDownload.tag = position
                removeDownload.setOnClickListener(this)

                val viewError = view.findViewById<View>(R.id.viewError)

                val state = entry.state
                if (state == DownloadData.STATE_DOWNLOADING) {
                    // Downloading and stopped rows use the same icon and differ only in
                    // isSelected.
                    stateImg.setImageResource(playIcon)
                    stateImg.isSelected = true
                    stateImg.tag = position
                    stateImg.setOnClickListener(this)
                    viewError.visibility = View.GONE
                } else if (state == DownloadData.STATE_STOPPED) {
                    stateImg.setImageResource(playIcon)
                    stateImg.isSelected = false
                    stateImg.tag = position
                    stateImg.setOnClickListener(this)
                    viewError.visibility = View.GONE
                } else if (state == DownloadData.STATE_ERROR) {
                    stateImg.setImageResource(errorStateIcon)
                    stateImg.isSelected = true
                    stateImg.tag = position
                    stateImg.setOnClickListener(this)
                    viewError.visibility = View.VISIBLE
                } else if (state == DownloadData.STATE_IDLE) {
                    // Idle rows show the cancel icon with no click handler and no tag, so tapping
                    // the icon does nothing.
                    viewError.visibility = View.GONE
                    stateImg.setOnClickListener(null)
                    stateImg.setImageResource(cancelIcon)
                }

                // Percent is rounded; for example 1572864 of 6291456 bytes gives round(25.0) = 25.
                // The zero checks keep a row with an unknown total at 0 instead of dividing by
                // zero.
                val progress = if (entry.downloadedBytes == 0L || entry.totalBytes == 0L) 0 else Math.round(100f * entry.downloadedBytes / entry.totalBytes)

                val progressBar = view.findViewById<View>(R.id.pbProgress) as ProgressBar
                progressBar.isIndeterminate = false
                progressBar.progress = progress
                // dimBackground comes from the theme in onViewCreated and tints only the progress
                // layer of the bar.
                if(dimBackground){
                    (progressBar.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress).setColorFilter(AbsMainActivity.colorFilter)
                }

                val tv = view.findViewById<View>(R.id.progressTxt) as TextView
                tv.text = "$progress%"

                val fileSizeLabel = view.findViewById<View>(R.id.fileSize) as TextView
                // Bytes are divided by 1024*1024, so 1572864 bytes shows as "1.5 MB".
                fileSizeLabel.text = String.format("%.1f MB/%.1f MB", entry.downloadedBytes.toFloat() / (1024 * 1024), entry.totalBytes.toFloat() / (1024 * 1024))

                val trackNameLabel = view.findViewById<View>(R.id.trackName) as TextView
                trackNameLabel.text = entry.displayName
            } else {
                view = inflateView(R.layout.item_download_complete, parent)
                val trackNameLabel = view.findViewById<View>(R.id.trackName) as TextView
                trackNameLabel.text = entry.displayName
                val fullPathLabel = view.findViewById<View>(R.id.fullPath) as TextView
                fullPathLabel.text = entry.destPath
            }
            return view
        }

        override fun onClick(v: View) {
            // Both clickable views get their position tag in getView, so the cast holds for either
            // id.
            val position = v.tag as Int
            when (v.id) {
                R.id.removeDownload -> {
                    service?.removeDownload(position)
                    notifyDataSetChanged()
                    // The dialog closes itself once the last entry has been removed.
                    if (count == 0) {
                        dismiss()
                    }
                }
                R.id.stateImg -> {
                    val state = getItemAt(position).state
                    if (state == DownloadData.STATE_ERROR) {
                        service?.retryDownload(position)
                        notifyDataSetChanged()
                    } else if (state == DownloadData.STATE_DOWNLOADING) {
                        // Pause and play are called without a position, unlike remove and retry.
                        service?.pauseDownload()
                        notifyDataSetChanged()
                    } else if (state == DownloadData.STATE_STOPPED) {
                        service?.playDownload()
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Maps an adapter position to a ListView child; children exist only for visible rows, so
     * off-screen positions return null. listView must not be null.
     */
    fun getViewAt(index: Int, listView: ListView?): View? {
        val firstPosition = listView!!.firstVisiblePosition

        val wantedView: View?
        val wantedChild = index - firstPosition
        // Say, first visible position is 8, you want position 10, wantedChild will now be 2
        // So that means your view is child #2 in the ViewGroup:
        if (index < firstPosition || index > firstPosition + listView.childCount - 1) {
            wantedView = null
            // Could not find child
        } else {
            // Return the wanted child
            wantedView = listView.getChildAt(wantedChild)
        }
        return wantedView
    }

    /**
     * Set in onViewCreated before any row is drawn.
     */
    private var dimBackground = false
    /**
     * Updates the visible row's widgets in place instead of calling notifyDataSetChanged. It uses
     * the percent supplied by the service rather than recomputing it, and it does nothing when the
     * adapter is missing, the position is out of range or the row is off-screen.
     */
    override fun onProgress(downloaded: Long, total: Long, position: Int, progress: Int) {
        if (adapter == null || adapter!!.count <= position) {
            return
        }
        val row = getViewAt(position, listView) ?: return
        val progressBar = row.findViewById<ProgressBar>(R.id.pbProgress)
        // The null check skips rows whose layout has no progress bar.
        if (progressBar != null) {
            progressBar.progress = progress
            val tv = row.findViewById<View>(R.id.progressTxt) as TextView
            tv.text = "$progress%"

            val fileSizeLabel = row.findViewById<View>(R.id.fileSize) as TextView
            fileSizeLabel.text = String.format("%.1f MB/%.1f MB", downloaded.toFloat() / (1024 * 1024), total.toFloat() / (1024 * 1024))
        }
    }

    override fun onItemRemoved(position: Int) {
        adapter?.notifyDataSetChanged()
    }

    override fun onItemStateChanged(position: Int, state: Int) {
        adapter?.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        val activity = this.activity!!
        val intent = Intent(activity, DownloadingService::class.java)
        // The service is started as well as bound, so it keeps running after onStop unbinds.
        activity.startService(intent)
        activity.bindService(intent, connection!!,
                Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // The listener is cleared before unbinding so that service callbacks no longer reach a
        // stopped dialog.
        service?.setListener(null)
        activity!!.unbindService(connection!!)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonDelete -> {
                // Clears every download, then closes the dialog.
                service?.clearDownloads()
                adapter?.let { adapter!!.notifyDataSetChanged() }
                dismiss()
            }

            R.id.bRemoveDownloaded -> {
                // Drops only finished entries; the dialog stays open.
                service?.removeCompleted()
                adapter?.notifyDataSetChanged()
            }
        }
    }
}
