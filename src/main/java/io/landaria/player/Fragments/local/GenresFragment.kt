/*
 * Shows the device's music genres as a grid of cards with several covers each. A CursorList over a
 * genre cursor filtered by the local state reaches bindData, which builds a GenreAdapter and,
 * through runOnce, logs every genre name to Firebase Analytics on an IO thread. The adapter takes
 * themeAttr and itemWidth as fixed constructor values, so onViewCreated must set them before data
 * is bound. Cover URLs are fetched per genre and kept in the adapter's covers map so later binds
 * skip the query.
 */
package io.landaria.player.Fragments.local

import io.landaria.player.Utils.getTitleOrDefault
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.landaria.player.Adapters.LocalListAdapter
import io.landaria.player.App
import io.landaria.player.Datas.local.CursorList
import io.landaria.player.Datas.local.GenreData
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.clearCovers
import io.landaria.player.Fragments.AbsPlaylistFragment.PlaylistViewHolder
import io.landaria.player.Fragments.loadPlaylistCovers
import io.landaria.player.Fragments.resizeHolderViews
import io.landaria.player.Fragments.setFadeDurations
import io.landaria.player.Helpers.actioncontroller.SingleActionLocalController
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.plugin.DataSource

class GenresFragment : AbsAlbumArtistFragment<GenresFragment.GenreAdapter, GenreData>() {
    /**
     * Layout attribute used to inflate each item; when it resolves to 0 no grid is set up.
     */
    private var themeAttr = 0
    private var columnCount: Int = 0
    /**
     * Pixel width of one grid cell from setupGridView; 0 until onViewCreated computes it, and
     * copied into the adapter on each bind.
     */
    private var itemWidth: Int = 0

    override fun isExtraPaddingEnabled() = true

    override fun createDataObservable(): Observable<CursorList<GenreData>> {
        // fromCallable defers creating the CursorList until subscription, and the filter is read
        // from state inside the query lambda.
        return Observable.fromCallable {
            CursorList({ GenreData.queryGenreCursor((state as LocalState).filter, 0) }, { GenreData.fromCursor(it, 4) })
        }
    }

    override fun bindData(data_items: CursorList<GenreData>) {
        // Every bind replaces the adapter; the unchecked cast requires createActionController to
        // return a SingleActionLocalController for genres.
        @Suppress("UNCHECKED_CAST")
        adapter = (
            GenreAdapter(
                activity!!,
                data_items,
                createActionController(data_items) as SingleActionLocalController<GenreData>,
                themeAttr, itemWidth
            )
        )

        // The upload is handed to runOnce under a fixed key; it walks the whole list on an IO
        // thread and sends one all_genres event per genre with its name.
        runOnce({
            Completable.fromAction {
                for (genreData in data_items) {
                    val bundle = Bundle()
                    bundle.putString("genre", genreData.name)
                    FirebaseAnalytics.getInstance(App.instance).logEvent("all_genres", bundle)
                }
            }.subscribeOn(Schedulers.io()).subscribe()
        }, "send_genres_to_analytics")
    }

    class GenreAdapter(
        context: Context, list: List<GenreData>,
        singleActionController: SingleActionLocalController<GenreData>,
        private val themeAttr: Int,
        private val itemWidth: Int
    ) : LocalListAdapter<GenreData, PlaylistViewHolder>(context, list, singleActionController, null) {

        private var placeholder: Drawable? = null

        override fun getSelectorDrawable(): Drawable? {
            return placeholder
        }

        // A genre's id is kept where an artist keeps its date added (GenreData.fromCursor).
        override fun getCoverId(i: Int): Long? {
            return getItemAt(i).getDateAdded()
        }

        override fun bindViewHolder(i: Int, holder: PlaylistViewHolder) {
            bindItemView(holder.itemView, i, holder.dots)
            val genreData = getItemAt(i)
            clearCovers(holder.covers)

            holder.title.text = getTitleOrDefault(genreData.title)
            // Both the quantity and the format argument of the tracks plural come from iconRes, so
            // 12 yields the form for 12 tracks, followed by the duration text.
            holder.subTitle.text = "${context.resources.getQuantityString(R.plurals.tracks, genreData.iconRes, genreData.iconRes)} - ${genreData.durationText}"

            // The position tag lets the async cover callback detect that this holder was recycled
            // for another item before the URLs arrived.
            holder.itemView.setTag(R.id.position, i)
            // Cover urls are cached per genre id, so each genre queries them once and later binds
            // draw covers from the cache.
            if (covers[genreData.getDateAdded()] == null) {
                genreData.getCoverUrls().subscribeOnAndObserveMain().subscribe { listAlbumId ->
                    if (holder.itemView.getTag(R.id.position) == i) {
                        covers[genreData.getDateAdded()] = listAlbumId
                        loadPlaylistCovers(
                            itemWidth,
                            listAlbumId, holder.covers, context
                        )
                    }
                }
            } else {
                loadPlaylistCovers(
                    itemWidth,
                    covers[genreData.getDateAdded()]!!, holder.covers, context
                )
            }

            // The click handler set in createViewHolder reads this tag to find the item's
            // position.
            if (holder.menuButton != null)
                holder.menuButton.tag = i
        }

        override fun createViewHolder(i: Int, parent: ViewGroup): PlaylistViewHolder {
            val layout = inflate(themeAttr, parent)
            val playlistViewHolder = PlaylistViewHolder(layout)
            val params = layout.layoutParams
            // Forces the cell to the grid column width; skipped when the inflated view has no
            // layout params.
            params?.width = itemWidth
            setFadeDurations(playlistViewHolder.covers)
            resizeHolderViews(itemWidth, playlistViewHolder.covers)
            if (playlistViewHolder.menuButton != null)
                playlistViewHolder.menuButton.setOnClickListener {
                    // Every menu tap goes through the shared action controller as a menu_gallery
                    // action for the tagged position.
                    actionController!!.handleMenuItem(R.id.menu_gallery, playlistViewHolder.menuButton.tag as Int)
                }
            return playlistViewHolder
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        themeAttr = ResourceUtils.resolveAttributeResourceId(R.attr.att_line, activity!!)
        super.onViewCreated(view, savedInstanceState)

        // Without the attribute the grid is not configured and itemWidth stays 0, which the
        // adapter then uses for cell and cover sizes.
        if (themeAttr != 0) {
            columnCount = context!!.resources.getInteger(R.integer.albums_in_row)
            val padding =
                    context!!.resources.getDimension(R.dimen.padding_albums_grid_current_screen).toInt()
            // setupGridView returns the cell width for columnCount columns with the given padding;
            // the same width sizes the cover views.
            itemWidth = setupGridView(columnCount, padding, padding)
        }

        mainActivity!!.attachPullToRefresh(this, pullToRefreshLayout)
    }

    override val listType: Int
        get() = DataSource.ItemType.GENRES
}
