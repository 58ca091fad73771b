/*
 * Shows the user's playlists from a cursor-backed list and lets the user create a new one through
 * a dialog. The list becomes a grid when the theme supplies a playlist item layout. onViewCreated
 * resolves that layout and computes the item width. bindData passes whatever gridAttr and
 * itemWidth hold at that moment into PlaylistAdapter, so they need to be set before data is bound.
 * The adapter fills in each row's text, then loads cover images, caching each playlist's cover URL
 * list by id. Subclasses supply playlistType, which is forwarded to the new-playlist dialog.
 */
package io.landaria.player.Fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.functions.Consumer
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Adapters.LocalListAdapter
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.PlaylistData
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Fragments.local.AbsLocalListFragment
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.R
import io.landaria.player.Tasks.MediaScanner
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.subscribeOnAndObserveMain

/**
 * Implements NewPlaylistCallbacks so it can register itself on NewPlaylistDialog, both when
 * opening it and after recreation.
 */
abstract class AbsPlaylistFragment : AbsLocalListFragment<AbsPlaylistFragment.PlaylistAdapter, PlaylistData>(), NewPlaylistDialog.NewPlaylistCallbacks {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        addMenuItem(menu)
    }

    /**
     * menuButton is nullable because findViewById returns null when the inflated layout has no
     * such view.
     */
    class PlaylistViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val covers = CoverImagesHolder(root)
        val title: TextView = root.findViewById(R.id.textTitle)
        val subTitle: TextView = root.findViewById(R.id.textSubTitle)
        val dots: ImageView = root.findViewById(R.id.imageDots)
        val menuButton: View? = root.findViewById(R.id.menuButton)
    }

    /**
     * layoutRes is the resolved gridAttr and itemWidth is the pixel width from setupGridView; both
     * are fixed for the adapter's lifetime.
     */
    class PlaylistAdapter(context: Context,
                          list: List<PlaylistData>,
                          singleActionController: SingleActionLocalController<PlaylistData>,
                          private val layoutRes: Int, private val itemWidth: Int)
        : LocalListAdapter<PlaylistData, PlaylistViewHolder>(
            context, list, singleActionController, null) {

        override fun getSelectorDrawable(): Drawable? = null

        /**
         * The playlist id serves as the item id.
         */
        override fun getItemId(position: Int) = getItemAt(position).id

        override fun bindViewHolder(position: Int, holder: PlaylistViewHolder) {
            bindItemView(holder.itemView, position,
                    holder.dots)
            val playlistData = getItemAt(position)
            // Cleared first so a recycled holder does not keep showing the previous playlist's
            // covers while new ones load.
            clearCovers(holder.covers)
            holder.title.text = playlistData.title
            // The quantity string is chosen and formatted with playlistData.iconRes, followed by "
            // - " and the description.
            holder.subTitle.text = context.resources.getQuantityString(R.plurals.tracks, playlistData.iconRes, playlistData.iconRes) + " - " + playlistData.description

            // The tag records which position this view shows, so the asynchronous cover callback
            // can tell whether the view was rebound.
            holder.itemView.setTag(R.id.tag_position, position)

            // On a cache miss the URL list is fetched off the main thread and observed on it; on a
            // hit the covers load immediately.
            val colors = covers[playlistData.id]
            if (colors == null)
                playlistData.getCoverUrls()
                        .subscribeOnAndObserveMain()
                        .subscribe(Consumer<List<String>> {
                            // the view may have been rebound to another position meanwhile
                            if (holder.itemView.getTag(R.id.tag_position) != position) return@Consumer
                            // Results are cached only when the view still shows this position;
                            // stale results are dropped without caching.
                            covers[playlistData.id] = it
                            loadPlaylistCovers(itemWidth, it, holder.covers, context)
                        })
            else loadPlaylistCovers(itemWidth, colors, holder.covers, context)

            // The click listener set in createViewHolder reads this tag, so a click always acts on
            // the currently bound position.
            holder.menuButton?.setTag(position)
        }

        override fun createViewHolder(position: Int, parent: ViewGroup): PlaylistViewHolder {
            val root = inflate(layoutRes, parent)
            val holder = PlaylistViewHolder(root)
            // Forces every item to the computed grid width; nothing happens when the inflated root
            // has no layout params.
            root.layoutParams?.width = itemWidth
            // Fade durations and view sizes are set once per holder rather than on every bind.
            setFadeDurations(holder.covers)
            resizeHolderViews(itemWidth, holder.covers)
            holder.menuButton?.setOnClickListener {
                actionController!!.handleMenuItem(2131165629, holder.menuButton?.tag as Int)
            }
            return holder
        }
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.miAddPlaylist) {
            // Creating a playlist is refused with a generic error while MediaScanner reports a
            // scan in progress.
            if (MediaScanner.isScanning()) {
                ToastHelper.showGenericError()
            } else {
                // The dialog is shown under the tag "NewPlaylistDialog" so onActivityCreated can
                // find it again.
                val newPlaylistDialog = NewPlaylistDialog.newInstance(1, null, playlistType)
                newPlaylistDialog.setNewPlaylistCallbacks(this)
                newPlaylistDialog.show(fragmentManager!!, "NewPlaylistDialog")
            }
            true
        } else super.onOptionsItemSelected(item)

    override fun onDetach() {
        super.onDetach()
    }

    /**
     * Stays 0 when the theme lacks playlistItemLayout, which keeps the fragment out of grid mode.
     */
    private var gridAttr: Int = 0
    private var spanCount: Int = 0
    /**
     * Remains 0 unless grid mode sets it from setupGridView.
     */
    private var itemWidth: Int = 0

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A dialog restored by the fragment manager is a new instance, so the callback set in
        // onOptionsItemSelected is attached again here.
        val f = fragmentManager!!.findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?
        f?.setNewPlaylistCallbacks(this)
    }

    override fun bindData(data_items: CursorList<PlaylistData>) {
        adapter = PlaylistAdapter(activity!!, data_items,
                createActionController(data_items) as SingleActionLocalController<PlaylistData>, gridAttr, itemWidth)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        gridAttr = ResourceUtils.resolveAttributeResourceId(R.attr.playlistItemLayout, activity!!)
        super.onViewCreated(view, savedInstanceState)
        if (gridAttr != 0) {
            // grid view
            spanCount = context!!.resources.getInteger(R.integer.grid_playylist_columns_count)
            val marginSize = context!!.resources.getDimension(R.dimen.grid_artist_item_margin_horizontal).toInt()

            // setupGridView returns the per-item width that bindData later hands to the adapter.
            itemWidth = setupGridView(spanCount, marginSize, marginSize)
        }

        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
    }

    override val emptyMessage: String
        get() = getString(R.string.click_to_new_playlist)

    /**
     * Forwarded to NewPlaylistDialog.newInstance to say which kind of playlist gets created.
     */
    abstract val playlistType: Int

    /**
     * Holds one large default picture plus four smaller cover slots from the item layout.
     */
    class CoverImagesHolder(val root: View) {
        val defaultPicture: SimpleDraweeView = root.findViewById(R.id.bigImageIcon)
        val imageSongPicture1: SimpleDraweeView = root.findViewById(R.id.imageIcon1)
        val imageSongPicture2: SimpleDraweeView = root.findViewById(R.id.imageIcon2)
        val imageSongPicture3: SimpleDraweeView = root.findViewById(R.id.imageIcon3)
        val imageSongPicture4: SimpleDraweeView = root.findViewById(R.id.imageIcon4)
    }
}
