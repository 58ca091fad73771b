/*
 * Lists local albums, either all of them or those of the artist given to newInstance. The list
 * becomes a grid when the theme's album_view_mode is non-zero. createDataObservable queries albums
 * by the state's search text and the artist, then appends an entry for tracks without an album
 * from getUnknownAlbum. bindData wraps the result in an AlbumAdapter with a
 * SingleActionAlbumsController, and clicking an album opens its tracks through createState. The
 * adapter sizes each item to columnWidth and loads covers asynchronously, using a position tag so
 * a late cover does not land on a reused view.
 */
package io.landaria.player.Fragments.local

import io.landaria.player.Utils.getAlbumOrDefault
import io.landaria.player.Utils.getArtistOrDefault
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.Observable
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Adapters.LocalListAdapter
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Views.CustomGridView
import io.landaria.player.Views.EmptyLayout
import io.landaria.player.plugin.DataSource

class AlbumFragment : AbsAlbumArtistFragment<AlbumFragment.AlbumAdapter, LocalAlbum>() {
    /**
     * Resource id read from the album_view_mode attribute; 0 keeps the list, and bindData also
     * passes it to the adapter as the item layout.
     */
    private var viewMode: Int = 0
    /**
     * Width given to each adapter item; it is set from calcColumnCount only when the grid is
     * built.
     */
    private var columnWidth: Int = 0
    /**
     * True when the theme's list_selectable attribute is false; the grid then does not take over
     * the old list's selector.
     */
    private var hideSelector = false

    override val listType: Int
        get() = DataSource.ItemType.ALBUMS

    // The artist whose albums are listed (newInstance), or null for all albums.
    override val filter: String?
        get() = arguments?.getString(artistKey)

    /**
     * fromCallable runs the query only on subscription. The sort direction comes from a preference
     * under the sortAlbums_top prefix, the same prefix handed to the sort dialog in
     * onOptionsItemSelected.
     */
    override fun createDataObservable(): Observable<CursorList<LocalAlbum>> = Observable.fromCallable {
        // Albums with an empty name are left out of the query; getUnknownAlbum adds them as one
        // extra entry.
        CursorList<LocalAlbum>(
                getCursor = {
                    LocalAlbum.queryAlbumRows((state as LocalState).filter, by = filter, checkExclude = true)
                },
                parse = { cursor ->
                    LocalAlbum.readAlbum(cursor)
                },
                reversed = App.preferences.getBoolean("sortAlbums_top_check", false),
                extraItem = getUnknownAlbum()
        )
    }

    /**
     * Unlike the base version, the path is the clicked album's artists, and addValue stays 0.
     */
    override fun createState(item: LocalAlbum): LocalState = (state as LocalState).withState(
            DataSource.ItemType.ALBUM,
            title = item.title,
            path = item.path
    )

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.men_tracks, menu)
    }

    override fun bindData(dataItems: CursorList<LocalAlbum>) {
        // The cast holds only because createActionController below returns a
        // SingleActionAlbumsController. activateOnSelect is false, so setActivatedItem falls back
        // to the base behavior.
        adapter = AlbumAdapter(activity!!, dataItems, createActionController(dataItems) as SingleActionAlbumsController,
                viewMode, columnWidth, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        hideSelector = !ResourceUtils.resolveBooleanAttr(R.attr.list_selectable, activity!!)

        viewMode = ResourceUtils.resolveAttributeResourceId(R.attr.album_view_mode, activity!!)

        super.onViewCreated(view, savedInstanceState)
        // The grid replaces the list only after the base class has created the list view.
        if (viewMode != 0) {
            setupGridView(view)
        }
    }

    private fun setupGridView(view: View) {
        // The base list leaves the pull-to-refresh layout; the grid takes its place and its
        // android.R.id.list id.
        pullToRefreshLayout.removeView(listView)
        val gridView = CustomGridView(activity!!)
        gridView.id = android.R.id.list

        // emptyLayout is rebuilt around the grid so it follows the new view, not the removed list.
        emptyLayout = EmptyLayout(activity, gridView)
        // The fragment stays the click and long-click listener, so onItemClick behaves the same in
        // both modes.
        gridView.onItemClickListener = this
        gridView.onItemLongClickListener = this
        columnWidth = calcColumnCount()
        gridView.columnWidth = columnWidth
        // The column count comes from a resource integer, while the width comes from
        // calcColumnCount.
        gridView.numColumns = context!!.resources.getInteger(R.integer.default_grid_album_columns)
        gridView.clipToPadding = false

        if (!hideSelector) {
            // listView still points at the old list here; it is swapped only afterwards.
            gridView.selector = listView!!.selector
        }

        pullToRefreshLayout.addView(gridView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        listView = gridView
        // Pull-to-refresh is attached again because the layout's child has changed.
        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_sort_songs) {
            val v = resources.getStringArray(R.array.sort_array)
            // The dialog offers entries 0, 1 and 3 of sort_array plus a sort-by-count option; the
            // stored position defaults to 2.
            PrefDialog.FACTORY.createWithCheckbox(App.preferences.getInt("sortAlbums_top_pos", 2),
                    arrayOf(v[0], v[1], v[3], ResourceUtils.getStringById(R.string.sort_by_count)),
                    getString(R.string.sort),
                    "sortAlbums_top", getString(R.string.reverse_order),
                    R.string.top_check_description)
                    .showDialog(fragmentManager!!, "PrefDialog")
            // Returning true consumes the event, so the base class does not handle it as well.
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * This override is what makes the cast in bindData hold.
     */
    override fun createActionController(data: CursorList<LocalAlbum>): ContextMenuController? = SingleActionAlbumsController(this, state as LocalState, data, filter)

    class SingleActionAlbumsController(fragment: BaseFragment, originalState: LocalState, list: List<LocalAlbum>?, album: String?)
        : SingleActionLocalController<LocalAlbum>(fragment, originalState, list) {

        // Indexes straight into the item list; getItems must not return null here.
        override fun getContextItems(menuItemIndex: Int): LocalAlbum {
            return getItems()!![menuItemIndex]
        }

        override fun cloneStateAt(position: Int): LocalState {
            // For example, opened from an artist's track list titled X, the new state gets
            // addValue ARTIST and param X; from any other list, param is null.
            val item = getItems()!![position]
            val originalState = getOriginalState()
            // The path is the album's first artist, or null when it has none. addValue records
            // the list this came from, and param keeps that list's title only when it was an
            // artist's tracks.
            return originalState.withState(DataSource.ItemType.ALBUM,
                    title = item.title,
                    path = item.artists.getOrNull(0),
                    addValue = originalState.itemId,
                    param = if (originalState.itemId == DataSource.ItemType.ARTIST) originalState.title else null)
        }
    }

    // Extra entry for tracks without an album; column 3 holds their count
    fun getUnknownAlbum(): LocalAlbum? {
        // The bound values are compared as text with the album column, so "null" matches that
        // literal string, not SQL NULL.
        val sql = "select ${LocalAlbum.getProjection()} from " +
                "alltracks where album = ? or album = ?"
        val c = playlistDB().db.rawQuery(sql, arrayOf("null", ""))
        c.moveToFirst()
        // A zero count means there is no extra entry. The cursor is closed here because the use
        // block below is skipped.
        if (c.getInt(3) == 0) {
            c.close()
            return null
        }

        // use closes the cursor after readAlbum, even if readAlbum throws.
        val album = c.use { LocalAlbum.readAlbum(it) }
        if (album.artists.isEmpty()) {
            album.setCoverPath(ResourceUtils.getStringById(R.string.empty_album_name))
        }

        return album
    }

    /**
     * imageSongPicture is a constructor property with a default lookup, so createViewHolder can
     * size it. textExtra and actionView are nullable because findViewById returns null when the
     * inflated layout lacks them.
     */
    class AlbumHolder(root: View, val imageSongPicture: SimpleDraweeView = root.findViewById(R.id.imageIcon)) : AbsListViewAdapter.ItemHolder(root) {

        val textTitle: TextView = root.findViewById(R.id.textTitle)

        val textSubTitle: TextView = root.findViewById(R.id.textSubTitle)

        val imageDots: ImageView = root.findViewById(R.id.imageDots)

        val textExtra: TextView? = root.findViewById(R.id.text_extra)

        val actionView: View? = root.findViewById(R.id.action_view)
    }

    /**
     * Inflates itemLayoutRes for each album, sizes it to itemWidth with a square cover, and sends
     * the action view's clicks to the action controller.
     */
    class AlbumAdapter(
            context: Context,
            list: List<LocalAlbum>,
            singleActionController: SingleActionAlbumsController,
            private val itemLayoutRes: Int,
            private val itemWidth: Int,
            private val activateOnSelect: Boolean
    ) : LocalListAdapter<LocalAlbum, AlbumHolder>(context, list, singleActionController, null) {

        /**
         * When set, it replaces the base onDismissed behavior.
         */
        var onEmpty : (() -> Unit)? = null

        private var selectorDrawable: Drawable? = null

        override fun getSelectorDrawable() = selectorDrawable

        override fun setActivatedItem(view: View) {
            if (activateOnSelect) {
                // Activate the ancestor that is a direct child of the RecyclerView
                var item: View? = view
                // Walks up the parents. If a parent is not a ViewGroup before a RecyclerView is
                // reached, item becomes null and nothing is activated.
                while (item != null && item.parent !is RecyclerView) {
                    if (item.parent is ViewGroup) {
                        item = item.parent as ViewGroup
                    } else {
                        item = null
                    }
                }
                item?.isActivated = true
            } else {
                super.setActivatedItem(view)
            }
        }

        override fun createViewHolder(position: Int, parent: ViewGroup): AlbumHolder {
            val view = inflateView(itemLayoutRes, parent)
            // Only the first inflated view's background is kept as the selector; later views leave
            // it unchanged.
            if (selectorDrawable == null) {
                selectorDrawable = view.background
            }
            val holder = AlbumHolder(view)
            // If the view has no layoutParams yet, its inflated width is left as it is.
            view.layoutParams?.width = itemWidth
            val imageLayoutParams =
                    holder.imageSongPicture.layoutParams as ViewGroup.MarginLayoutParams?
            imageLayoutParams?.apply {
                // The image takes the item width minus its side margins and is made square. For
                // example, itemWidth 300 with 8 px margins on each side gives 284 by 284.
                width = itemWidth - imageLayoutParams.run {
                    leftMargin + rightMargin
                }
                height = width
            }
            if (holder.actionView != null) {
                // The position is read from the tag at click time, because bindViewHolder updates
                // the tag each time the holder is reused.
                holder.actionView.setOnClickListener {
                    actionController!!.handleMenuItem(R.id.itemPopupMenu,
                            holder.actionView.tag as Int)
                }
            }

            // Shown until the cover loads.
            holder.imageSongPicture.hierarchy.setPlaceholderImage(ResourceUtils.resolveAttributeResourceId(R.attr.default_song_album, context),
                    ScalingUtils.ScaleType.FIT_CENTER)
            return holder
        }

        override fun bindViewHolder(position: Int, holder: AlbumHolder) {
            bindItemView(holder.itemView, position, holder.imageDots)

            val item = getItemAt(position)

            holder.textSubTitle.text = getArtistOrDefault(item.path)
            holder.textTitle.text = getAlbumOrDefault(item.title)
            holder.textExtra?.apply {
                // An album's iconRes holds its track count (LocalAlbum.readAlbum).
                text = ResourceUtils.getStringById(R.string.const_tracks) + ": " + item.iconRes
            }


            holder.actionView?.tag = position

            // Set before the subscription so the callback can compare against it.
            holder.itemView.setTag(R.id.positionTag, position)

            // Each emitted value is used as the cover source for this holder's image at itemWidth.
            item.observeTitle().subscribe { artist ->
                // The holder may have been rebound to another position meanwhile
                if (holder.itemView.getTag(R.id.positionTag) == position) {
                    CoverUtils.loadSquareImage(artist, holder.imageSongPicture, itemWidth, null)
                }
            }
        }

        override fun onDismissed() {
            // super.onDismissed runs only when no onEmpty callback is set.
            if (onEmpty != null) onEmpty?.invoke() else super.onDismissed()
        }
    }

    companion object {
        /**
         * Argument key written by newInstance and read by filter.
         */
        val artistKey = "artist"

        /**
         * A null artist leaves the key unset, so filter returns null.
         */
        fun newInstance(artist : String?) = AlbumFragment().putArgs {
            artist?.let {
                putString(artistKey, it)
            }
        }
    }
}
