/*
 * Shows a local track list for the current state, optionally topped by a horizontal strip of
 * albums and, for album lists, an info header with genre, year and clickable artists. Data comes
 * from createDataObservable and reaches onDataLoaded, which adds, updates or removes the album
 * strip before the superclass binds the list. Each navigation calls saveScrollPosition, builds a
 * fragment from state.withState, passes scroll data through putArgs and
 * transferScrollPositionData, then calls switchContent. getBackFragment rebuilds the previous
 * screen from restorePreviousState. The strip's RecyclerView stays registered as a sliding-menu
 * ignored view until it is removed or the fragment is destroyed.
 */
package io.landaria.player.Fragments.local

import io.landaria.player.Utils.ResourceUtils
import android.database.DataSetObserver
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.ListAudioAdapter
import io.landaria.player.App
import io.landaria.player.Datas.AudioListData
import io.landaria.player.Datas.AudioSearchDisplayItems
import io.landaria.player.Datas.AudiosAndAlbums
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Fragments.local.AlbumFragment.SingleActionAlbumsController
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.ColorClickableSpan
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.setTextOrHide
import io.landaria.player.plugin.DataSource.ItemType
import java.util.ArrayList

class TracksLocalFragment: LocalTracksFragment<ListAudioAdapter>() {
    /**
     * These three references belong to the album strip: addOrUpdateArtistHeader sets them
     * together, and they are nulled together when the strip is removed.
     */
    private var albumsHeaderView: View? = null
    private var albumsAdapter: AlbumsRecyclerAdapter? = null
    private var recyclerView: RecyclerView? = null

    /**
     * Mask layers of the two header images, kept so that onColorFilterChanged can tint them again
     * later; both stay null if the images are not layered ImageViews.
     */
    private var primaryHeaderDrawable: Drawable? = null
    private var secondaryHeaderDrawable: Drawable? = null

    override fun isTabletLayout(): Boolean {
        // An edited queue never uses the tablet layout, and a nested list (one with a previous
        // state) always does.
        if (state.isQueueModified) return false
        return if (state.hasPreviousState) true else super.isTabletLayout()
    }

    /**
     * Created once on first use and then reused, so its colours come from the first TextView
     * passed to getOnArtistGotoLinkClickListener.
     */
    private var artistLinkListener: ColorClickableSpan.Companion.SpanCallback? = null

    private fun getOnArtistGotoLinkClickListener(view: TextView): ColorClickableSpan.Companion.SpanCallback {
        if (artistLinkListener == null) {
            artistLinkListener = object: ColorClickableSpan.Companion.SpanCallback {
                override val color: Int = view.currentTextColor
                override val width: Int = view.highlightColor

                override fun setLabel(label: String) {
                    saveScrollPosition()
                    // The position is saved even for a blank label, but navigation happens only
                    // for non-blank ones.
                    if (label.isNotBlank()) {
                        // Both placeholder artist labels become an empty title, so the new artist
                        // state is built with "" rather than the display text.
                        val audProp =
                            if (label == getString(R.string.unknown_artist_name) || label == getString(R.string.track_artist_absent)) "" else label
                        val fragment =
                            TracksLocalFragment().setState(state.withState(ItemType.ARTIST, title = audProp))
                        fragment.putArgs {
                            transferScrollPositionData(this)
                        }
                        switchContent(fragment, true)
                    }
                }
            }
        }
        return artistLinkListener!!
    }

    /**
     * Shows the current data again, or hides the adapter while no data has arrived. setFlags calls
     * it to leave the placeholder preview.
     */
    protected fun checkActionBarShadowVisibilityOnScroll() {
        val data2 = dataViewModel.data
        if (data2 == null) {
            if (adapter != null)
                adapter!!.isHidden = true
        } else onDataReceived(data2)
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // The safe calls skip the tint when no album strip has been built.
        primaryHeaderDrawable?.colorFilter = colorFilter
        secondaryHeaderDrawable?.colorFilter = colorFilter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The list view was recreated without its albums header: add it again
        if (albumsAdapter != null && dataViewModel.data != null) {
            (listView as? ListView)?.let {
                // A recreated ListView has no headers, so the strip is rebuilt from the items the
                // old adapter still holds. reset = true forces a fresh inflate instead of updating
                // the old views.
                if (it.headerViewsCount == 0) {
                    addOrUpdateArtistHeader(albumsAdapter!!.albumAdapter.getItems(), true)
                }
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun createDataObservable(): Observable<ItemProvider<*>> {
        // When this list is the one playing, it is rebuilt from PlayingService.audios
        // instead of being loaded again. That list must be LocalAudios for the cast to hold.
        return if (isPlayingListCurrent)
            // fromCallable defers building the provider until subscription, so it reads
            // PlayingService.audios as it is at that time.
            Observable.fromCallable {
                state.createItemProvider(PlayingService.audios as LocalAudios)
            }
        else
            state.audioObservable
    }

    override fun getBackFragment(): Fragment? {
        // With no previous state there is nothing to go back to. A search takes priority over the
        // previous list, and the chosen fragment receives prevState.
        if (!state.hasPreviousState) return null
        val prevState = state.restorePreviousState()
        return when {
            // Any search origin wins over the item type, so the user goes back to the search
            // results.
            prevState.previousFragmentInSearch != null -> LocalSearchResultFragment()
            // Container lists receive scroll data with false as the second argument.
            prevState.itemId == ItemType.GENRES -> GenresFragment().putArgs {
                transferScrollPositionData(
                    this,
                    false
                )
            }
            prevState.itemId == ItemType.ALBUMS -> AlbumFragment.newInstance(prevState.title).putArgs {
                transferScrollPositionData(
                    this,
                    false
                )
            }
            prevState.itemId == ItemType.ARTISTS -> ArtistFragment().putArgs {
                transferScrollPositionData(
                    this,
                    false
                )
            }
            prevState.itemId == ItemType.PLAYLISTS -> PlaylistFragment().putArgs {
                transferScrollPositionData(
                    this,
                    false
                )
            }
            // All single-item list types reopen this same fragment class, which then loads
            // according to prevState.
            prevState.itemId == ItemType.ALBUM || prevState.itemId == ItemType.ARTIST || prevState.itemId == ItemType.TRACKS || prevState.itemId == ItemType.GENRE || prevState.itemId == ItemType.PLAYLIST
                    || prevState.itemId == ItemType.PLAYLIST_FILE || prevState.itemId == ItemType.FOLDER_TRACKS -> TracksLocalFragment()
            // Unknown item types give null, so setState is skipped and there is no back fragment.
            prevState.itemId == ItemType.FOLDER -> LocalFolderFragment()
            else -> null
        }?.setState(prevState)
    }

    override fun onDataLoaded(data: ItemProvider<*>, isNewData: Boolean, dataDiffer: Boolean) {
        // Only AudiosAndAlbums carries albums. Any other provider removes a strip left over from
        // earlier data.
        if (data is AudiosAndAlbums)
            addOrUpdateArtistHeader(data.albums)
        else if (albumsHeaderView != null) {
            (listView as ListView?)?.removeHeaderView(albumsHeaderView)
            albumsHeaderView = null
            albumsAdapter = null
            recyclerView = null
        }
        super.onDataLoaded(data, isNewData, dataDiffer)
    }

    fun addOrUpdateArtistHeader(data: List<LocalAlbum>, reset: Boolean = false) {
        AppLogger.warn("albums: size = ${data.size}")
        // An album strip is only built for two or more albums. With zero or one, an existing
        // strip's adapter is detached, its header removed and its references dropped, and no new
        // header is inflated.
        if (data.size <= 1) {
            if (recyclerView != null ) {
                recyclerView!!.adapter = null
                mainActivity?.slidingMenu?.removeIgnoredView(recyclerView)
                (listView as ListView?)?.removeHeaderView(albumsHeaderView)
                albumsAdapter = null
                albumsHeaderView = null
                recyclerView = null
            }
            return
        }
        // Before API 19, ListView accepts headers only before setAdapter, so no strip is added
        // once the list has an adapter.
        if (Build.VERSION.SDK_INT < 19 && listView?.adapter != null)
            return
        // A new header is inflated on first use or when reset is set. Otherwise only the items of
        // the existing album adapter are replaced.
        if (recyclerView == null || reset) {
            // The column count is passed as the AlbumAdapter width argument.
            val listWidth1 = calcColumnCount()
            albumsHeaderView = layoutInflater.inflate(
                ResourceUtils.resolveAttributeResourceId(
                    R.attr.layout_tracks_recycler_view,
                    requireActivity()
                ), listView, false
            )
            val albumsView = albumsHeaderView?.findViewById<RecyclerView>(R.id.listViewChooser)
            albumsView?.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            albumsView?.setHasFixedSize(true)
            val helper = SingleActionAlbumsController(
                this,
                state,
                data,
                state.title
            )
            val albumAdapter = AlbumFragment.AlbumAdapter(
                requireActivity(),
                data,
                helper,
                ResourceUtils.resolveAttributeResourceId(R.attr.album_view_mode, activity!!),
                listWidth1,
                true
            )
            albumsAdapter = AlbumsRecyclerAdapter(albumAdapter)
            albumsView?.adapter = albumsAdapter
            (listView as ListView).addHeaderView(albumsHeaderView, null, false)
            recyclerView = albumsView

            val primaryImage = albumsHeaderView?.findViewById<View>(R.id.vAlbumHeader)
            primaryImage?.setOnClickListener {
                onAlbumHeaderClick()
            }

            val secondaryImage = albumsHeaderView?.findViewById<View>(R.id.vGenreHeader)
            secondaryImage?.setOnClickListener {
                onGenreHeaderClick()
            }

            // Returns the layer with id mask from an ImageView's LayerDrawable. A view that is not
            // an ImageView, or a drawable that is not layered, gives null.
            val findArtistHeaderDrawable = { view: View? ->
                (((view as? ImageView)?.drawable) as? LayerDrawable)?.findDrawableByLayerId(R.id.mask)
            }
            primaryHeaderDrawable = findArtistHeaderDrawable(primaryImage)
            primaryHeaderDrawable?.colorFilter = AbsMainActivity.colorFilter
            secondaryHeaderDrawable = findArtistHeaderDrawable(secondaryImage)
            secondaryHeaderDrawable?.colorFilter = AbsMainActivity.colorFilter

            // Registered with true here. It is removed again when the strip goes away in
            // addOrUpdateArtistHeader and in onDestroy.
            mainActivity?.slidingMenu?.addIgnoredView(recyclerView, true)
        } else if (albumsAdapter?.albumAdapter != null) {
            albumsAdapter!!.albumAdapter.updateItems(data)
        }
    }

    // The strip's header images open the whole lists: the albums (of this artist) and the genres.
    private fun onAlbumHeaderClick() {
        saveScrollPosition()
        // Inside an artist list, the album list is limited to that artist's title. Any other state
        // passes null.
        switchContent(AlbumFragment.newInstance(if (state.itemId == ItemType.ARTIST) state.title else null)
                .putArgs { transferScrollPositionData(this) }, true)
    }

    private fun onGenreHeaderClick() {
        saveScrollPosition()
        switchContent(GenresFragment().putArgs { transferScrollPositionData(this) }, true)
    }

    override fun createAdapter(audios: ItemProvider<*>) =
        ListAudioAdapter(audios, activity!!, createActionController(audios), listView)

    /**
     * The album strip is refreshed only when the list scrolls to the top.
     */
    override fun onNeedToRefresh(align: Boolean, scrollTop: Boolean, count: Int?, newIndexes: ArrayList<Int>?) {
        super.onNeedToRefresh(align, scrollTop, count, newIndexes)
        if (scrollTop)
            albumsAdapter?.notifyDataSetChanged()
    }

    fun onSortOrderChanged(type: Int, order: Int) {
        // In a playlist with sort type 0, the current track order is written to playlistDB, and
        // the stored playlist sort preferences are reset.
        if (state.itemId == ItemType.PLAYLIST && type == 0) {
            // The adapter's list must be LocalAudios, and state.path must hold the playlist id as
            // a number string. A null or non-numeric path throws here.
            playlistDB().insertAudios(
                (adapter!!.audioList as LocalAudios).items,
                state.path!!.toLong(),
                true
            )
            App.preferences.edit().putInt("sortPlaylist_post", -1)
                .putBoolean("sortPlaylist_check", false)
                .putString("sortPlaylist", null).apply()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The let runs only while a strip header exists, so the ignored view is unregistered only
        // if it was registered.
        albumsHeaderView?.let {
            mainActivity?.slidingMenu?.removeIgnoredView(recyclerView)
        }
    }

    /**
     * Only album lists get the info header with genre, year and artists. Every other type uses the
     * superclass holder.
     */
    override fun createHeaderHolder() =
        if (state.itemId == ItemType.ALBUM)
            InfoHolder(
                layoutInflater.inflate(
                    ResourceUtils.resolveAttributeResourceId(R.attr.layout_mp3_info_header, context!!),
                    listView, false
                )
            )
        else
            super.createHeaderHolder()

    override fun bindPlaylistTopHolderOnce(holder: AbsTracksFragment.HeaderHolder, data: AudioListData<*>) {
        super.bindPlaylistTopHolderOnce(holder, data)
        if (data is AudioSearchDisplayItems && holder is InfoHolder) {
            // The artist text is built from clickable spans, and it needs LinkMovementMethod for
            // taps to reach them.
            holder.artistsView.movementMethod = LinkMovementMethod.getInstance()
            holder.genreView.setOnClickListener {
                // The scroll position is saved even when the genre text is blank and no navigation
                // follows.
                saveScrollPosition()
                val genre = holder.genreView.text.toString()
                if (genre.isNotBlank()) {
                    val fragment = TracksLocalFragment().setState(state.withState(ItemType.GENRE, title = genre))
                    fragment.putArgs { transferScrollPositionData(this) }
                    switchContent(fragment, true)
                }
            }
        }
    }

    override fun bindPlaylistHeader(holder: AbsTracksFragment.HeaderHolder, data: AudioListData<*>, isHeader: Boolean, isTop: Boolean) {
        super.bindPlaylistHeader(holder, data, isHeader, isTop)
        // Only the top header of album search data gets genre, year and linked artists. Each view
        // is hidden when its value is empty.
        if (!isTop || holder !is InfoHolder || data !is AudioSearchDisplayItems) return
        holder.run {
            genreView.setTextOrHide(data.genre)
            yearView.setTextOrHide(data.year)
            artistsView.setTextOrHide(
                data.formatArtists(
                    getOnArtistGotoLinkClickListener(
                        artistsView
                    )
                )
            )
        }
    }

    /**
     * Each flag is ignored when null. With removeDuplicates true and no adapter or fewer than 4
     * rows, a 10-item placeholder preview is shown and the scroll position is kept. With false,
     * the real data comes back only if that preview mode is on.
     */
    override fun setFlags(removeDuplicates: Boolean?, addHere: Boolean?) {
        if (removeDuplicates != null)
            if (removeDuplicates) {
                if (adapter == null || adapter!!.dataCount < 4) {
                    isKeepScrollPosition = true
                    emptyLayout.clear()
                    onDataReceived(getDefaultPreview())
                }
            } else if (isKeepScrollPosition)
                checkActionBarShadowVisibilityOnScroll()
        if (addHere != null)
            if (addHere) {
                if (adapter != null && adapter!!.dataCount >= 4) {
                    // This long-clicks at most three rows after the first visible one. With first
                    // = 5 and last = 12, children 1, 2 and 3 are used for positions 6, 7 and 8,
                    // and then d = 4 breaks. A narrower window gives fewer rows.
                    val first = listView!!.firstVisiblePosition
                    val last = listView!!.lastVisiblePosition
                    var d = 1
                    for (i in first + 1 until last) {
                        if (d > 3) break
                        val view = listView!!.getChildAt(d)
                        if (view != null)
                            onItemLongClick(null, view, i, 0L)
                        d++
                    }
                }
            } else
                actionController!!.finishActionMode()
    }

    /**
     * The ids textGenre, textYear and textArtists must exist in the inflated info header layout,
     * because the non-null fields fail otherwise.
     */
    class InfoHolder(root: View) : AbsTracksFragment.HeaderHolder(root) {
        val genreView: TextView = root.findViewById(R.id.textGenre)
        val yearView: TextView = root.findViewById(R.id.textYear)
        val artistsView: TextView = root.findViewById(R.id.textArtists)
    }

    /**
     * Adapts the list-style AlbumAdapter to RecyclerView. The item count, views and binding come
     * from it, and its change events are forwarded.
     */
    inner class AlbumsRecyclerAdapter(val albumAdapter: AlbumFragment.AlbumAdapter) :
        RecyclerView.Adapter<AlbumViewHolder>() {

        init {
            // When the album adapter reports empty, the stored selected position is replaced and
            // the item that held the old selection is redrawn.
            albumAdapter.onEmpty = {
                val position = albumAdapter.selectedPosition
                albumAdapter.selectedPosition = 519815
                notifyItemChanged(position)
            }

            // Any data change in the album adapter becomes a full RecyclerView refresh.
            albumAdapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    super.onChanged()
                    notifyDataSetChanged()
                    AppLogger.warn("adapter: notify data set changed in tracks local fragment")
                }
            })
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): AlbumViewHolder {
            AppLogger.warn("adapter: onCreateViewHolder p1 $i")
            // View type 0 is always passed, so every strip item uses the same holder layout.
            val albumHolder = albumAdapter.createViewHolder(0, viewGroup)
            return AlbumViewHolder(albumHolder.itemView, albumHolder)
        }

        override fun getItemCount() = albumAdapter.dataCount

        override fun onBindViewHolder(
            e: AlbumViewHolder,
            d: Int
        ) {
            AppLogger.warn("adapter: bindVieHolder p1 $d")
            // The old image is cleared before binding so that a recycled view does not show the
            // previous album's picture.
            e.albumHolder.imageSongPicture.setImageURI(null as String?)
            albumAdapter.bindViewHolder(d, e.albumHolder)
            // The position d is captured at bind time. param carries the genre title only when
            // the strip sits inside a genre list.
            e.albumHolder.itemView.setOnClickListener {
                val album = albumAdapter.getItemAt(d)
                // The album state carries the first artist as path, or null if the album has no
                // artists, and the current item type as addValue.
                TracksLocalFragment()
                    .setState(
                        state.withState(
                            ItemType.ALBUM,
                            title = album.albumName,
                            path = album.artists.getOrNull(0),
                            addValue = state.itemId,
                            param = if (state.itemId == ItemType.GENRE) state.title
                            else null
                        )
                    )
                    .putArgs { transferScrollPositionData(this) }
                    .let { switchContent(it, true) }
            }
            e.albumHolder.itemView.setOnLongClickListener {
                // A long click selects the album at this position, anchored to its dots view, and
                // consumes the event.
                albumAdapter.selectItem(d, e.albumHolder.imageDots)
                true
            }
        }

    }

    class AlbumViewHolder(itemView: View, val albumHolder: AlbumFragment.AlbumHolder) :
        RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * The default placeholder preview has ten items.
         */
        fun getDefaultPreview() =
            createPreview(10)

        /**
         * Builds count identical placeholder tracks inside a LocalState(0) list, for use before
         * real data arrives. A count of 0 gives an empty list.
         */
        fun createPreview(count: Int): AbsAudios<*> {
            val list = mutableListOf<LocalAudio>()
            repeat(count) {
                list.add(
                    LocalAudio("AlbumInner", "ArtistInner", "Title", "Url")
                )
            }
            return LocalAudios(
                LocalState(0), list
            )
        }
    }
}
