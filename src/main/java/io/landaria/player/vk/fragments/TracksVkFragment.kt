/*
 * Shows the tracks of one VK state as a list with a playlist header, and handles back navigation
 * through that state's history and drag-and-drop reordering. Data comes from the playing service's
 * list when that list is current, and otherwise from the state's own observable. The header is
 * bound once with share, follow and download-all buttons, and its tints are reapplied after
 * binding. A drop either moves offline tracks through adjacent swaps saved in one database
 * transaction, or asks the server to reorder and then moves locally, or simply moves locally.
 */
package io.landaria.player.vk.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.Observable
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Adapters.ListAudioAdapter
import io.landaria.player.Datas.AudioListData
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Fragments.AbsTracksFragment
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.setOnClickDebounceListener
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.printDebug
import io.landaria.player.Utils.setTextOrHide
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.hasBackStackEntries
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.PlaylistDataSource
import io.landaria.player.vk.dialogs.ShareVkDialog
import io.landaria.player.vk.helpers.MultipleActionVkController
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.plugin.VkState

open class TracksVkFragment : AbsTracksFragment<VkState, ListAudioAdapter>() {
    override fun isSwipeEnabled() = true
    override fun isRefreshAllowed() = playlistTopEnabled

    override fun createDataObservable(): Observable<ItemProvider<*>> {
        // fromCallable reads PlayingService.audios only when subscribed, so the list is the one
        // playing at load time rather than at creation.
        return if (isPlayingListCurrent) state.resolveFromPlaylist { Observable.fromCallable<ItemProvider<*>> { PlayingService.audios } }
        else state.audioObservable
    }

    override fun getBackFragment(): Fragment? {
        // With no history there is no back target, and null is returned.
        if (!state.hasPrevious()) return null
        var fragment: BaseFragment? = null
        // The popped state replaces the current one before the fragment type is chosen, so
        // setState gets the previous state. A non-null filter means that state came from a
        // search.
        state.popPrevious()?.let { prev ->
            state = prev
            val id = state.itemId

            // The ids below only pick which fragment class is created. Any id without a match
            // leaves the fragment null, yet state has already been replaced by the popped one.
            if (state.filter != null) {// search results
                fragment = when (id) {
                    19 -> ProfilesVkFragment()
                    20 -> ProfilesVkFragment2()
                    else -> VkSearchResultFragment()
                }
            } else
                fragment = when (id) {
                    0, 1, 2, 3,
                    7, 8, 9, 10, 11, 12, 13, 14 -> VkTabsFragment()

                    21, 22, 23 -> VkNewsTabsFragment()

                    24 -> ProfilesVkFragment()
                    25 -> ProfilesVkFragment2()
                    else -> null
                }

            fragment = fragment?.setState(state)
        }
        return fragment
    }

    override fun createSearchFragment(): SearchResultFragment? {
        // This flag is stored in this fragment's own arguments. onViewCreated checks it when the
        // view comes back from the back stack. Nothing is stored if arguments are null.
        arguments?.putBoolean("extra.from_search", true)
        val fragment: SearchResultFragment = VkSearchResultFragment()
        // The search filters the list already held by the adapter. It gets null when no adapter
        // exists yet.
        fragment.filterSource = adapter?.audioList
        return fragment
    }

    /**
     * The action controller comes from an item created by the provider. Either !! throws if the
     * fragment is detached or no controller is returned.
     */
    override fun createAdapter(audios: ItemProvider<*>) = ListAudioAdapter(
        audios,
        activity!!,
        audios.createItem().getActionController(this, true)!!,
        listView
    )

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        App.coverImageTagManager.startScan(1, true, false, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read before super.onViewCreated: an adapter already exists only when this fragment
        // instance built it for an earlier view, so a non-null adapter means the view is being
        // recreated.
        val fromBackStack = adapter != null
        super.onViewCreated(view, savedInstanceState)

        mainActivity?.runIfNotPopping {
            // Only a return from search reloads the cached view-model data into the list.
            if (fromBackStack && arguments!!.getBoolean("extra.from_search", false))
                dataViewModel.data?.let { dataView ->
                    onDataLoadedAudios(dataView.createItem(), false)
                }
        }
    }

    override fun setEmptyLayout(holder: HeaderHolder) {
        super.setEmptyLayout(holder)
        // Tints apply only to the playlist header, each controlled by its own theme flag.
        if (holder is PlaylistTopHolder) {

            if (playlistTopIcShareColored) holder.buttonShare.setColorFilter(
                AbsMainActivity.colorFilter
            )
            if (playlistTopButtonAddColored) holder.frameBackground?.background?.setColorFilter(
                AbsMainActivity.colorFilter
            )
            if (isShuffleTinted) holder.buttonDownloadAll.background?.setColorFilter(AbsMainActivity.colorFilter)
        }
    }

    override fun bindPlaylistTopHolderOnce(holder: HeaderHolder, data: AudioListData<*>) {
        super.bindPlaylistTopHolderOnce(holder, data)
        // Other holders or data sources keep only the base binding.
        if (holder !is PlaylistTopHolder || data !is PlaylistDataSource) return
        holder.textDescription.setTextOrHide(data.description)

        // Without an object id, the share button gets no click handler here.
        if (!data.playlistData.objectId.isNullOrEmpty()) {
            holder.buttonShare.setOnClickDebounceListener {
                showShareDialog(data.playlistData.objectId, data.playlistData.accessHash)
            }
        }
        updateAddButtonAppearance(holder, data)

        if (data.playlistData.isReadOnly) {
            var isFollowed = data.playlistData.isFollowed
            // Optimistic toggle: the button flips at once, which also writes the new flag into
            // playlistData. On success the local copy is re-read from playlistData. On error the
            // old value is restored and a toast is shown, so repeated clicks keep alternating.
            holder.frameButtonAdd.setOnClickDebounceListener {
                updateAddButtonAppearance(holder, data, !isFollowed)
                VkApi.addOtherPlaylistToMine(data.playlistData)
                    .subscribeOnAndObserveMain()
                    .subscribe({ isFollowed = data.playlistData.isFollowed }, { error ->
                        updateAddButtonAppearance(holder, data, isFollowed)
                        Errors.toastErrorHandler.invoke(error)
                    })
            }
        }

        holder.buttonDownloadAll.setOnClickDebounceListener {
            (actionController as? MultipleActionVkController)?.downloadAll()
        }
        holder.textListenCount.setTextOrHide(data.tracksInfo)
        holder.textAuthor.setTextOrHide(data.owner)
        holder.textSubname.setTextOrHide(data.getSource())
        // Called after binding so the tints reach the freshly bound views.
        setEmptyLayout(holder)
    }

    /**
     * The tablet layout needs an unmodified queue and somewhere to go back to, either state
     * history or the activity back stack.
     */
    override fun isTabletLayout(): Boolean = !state.isQueueModified &&
                (state.hasPrevious() || hasBackStackEntries(activity))

    override fun createHeaderHolder(): PlaylistTopHolder {
        // The wide header is used on tablets or in landscape. Inflating with attachToRoot false
        // leaves adding the view to the list.
        val res = if (ResourceUtils.isTablet() || ResourceUtils.isLandscape())
            R.attr.playlist_vk_top_wide_layout else R.attr.playlist_vk_top_layout
        return PlaylistTopHolder(layoutInflater.inflate(ResourceUtils.resolveAttributeResourceId(res, context!!), listView, false))
    }

    /**
     * Swaps two items in the adapter and swaps their stored order. The casts throw if either item
     * is not a VkAudio.
     */
    private fun swapAudio(from: Int, to: Int, db: VkDB) {
        AppLogger.warn("vk: swapAudio from = $from, to = $to")
        val audio1 = adapter!!.audioList[from]
        val audio2 = adapter!!.audioList[to]
        adapter!!.audioList.moveItem(from, to, false)
        db.swapOrder(audio1 as VkAudio, audio2 as VkAudio)
    }

    override fun drop(from: Int, to: Int) {
        // View positions are converted to data positions, and a drop onto the same data position
        // does nothing.
        val rawPosition = adapter!!.toDataPosition(from)
        val newRawPosition = adapter!!.toDataPosition(to)
        if (rawPosition == newRawPosition) return
        if (state.isOfflineItem()) {
            val db = VkDB.instance
            // All swaps share one transaction. Moving from 5 to 2 swaps (5,4), (4,3), (3,2), so
            // the item lands at 2 and items 2 through 4 shift down by one.
            db.db.beginTransactionNonExclusive()
            var index = rawPosition
            if (rawPosition > newRawPosition) {
                while (index > newRawPosition) {
                    swapAudio(index, index - 1, db)
                    --index
                }
            } else if (newRawPosition > rawPosition) {
                while (index < newRawPosition) {
                    swapAudio(index, index + 1, db)
                    ++index
                }
            }

            db.db.setTransactionSuccessful()
            db.db.endTransaction()

            // The adapter is refreshed once, after every swap is committed.
            adapter?.runWithImageLoading(listView, {
                adapter?.notifyDataSetChanged()
            })
        } else if (state.itemId == 0) {
            // Anchors are read before super.drop moves anything, so indices refer to the old
            // order. Moving 5 to 2 takes item 1's durationMs, moving to 0 takes 0L, and moving 2
            // to 5 takes item 5's.
            val first =
                if (rawPosition > newRawPosition) if (newRawPosition == 0) 0L
                else adapter!!.getAudio(newRawPosition - 1).durationMs
                else adapter!!.getAudio(newRawPosition).durationMs
            val second = adapter!!.getAudio(rawPosition).durationMs

            VkApi.reorderAudios(second, first)
                .subscribeOnAndObserveMain()
                .subscribe({ AppLogger.warn("reordered audios") }, { it.printDebug() })

            // The local move happens whatever the request returns, and a failure is only logged.
            super.drop(rawPosition, newRawPosition)

        } else super.drop(rawPosition, newRawPosition)
    }

    private fun updateAddButtonAppearance(
        holder: PlaylistTopHolder,
        audios: PlaylistDataSource,
        isFollowed: Boolean = audios.playlistData.isFollowed
    ) {
        // The flag is written into playlistData before the label is chosen. A read-only playlist
        // always shows the activated "delete" state.
        audios.playlistData.isFollowed = isFollowed
        holder.frameButtonAdd.isActivated = if (isFollowed || audios.playlistData.isReadOnly) {
            holder.textAddButton.setText(R.string.delete)
            true
        } else {
            holder.textAddButton.setText(R.string.add)
            false
        }
    }

    private val playlistTopEnabled = true

    /**
     * Lazy, so the context is first read after attach. Resolving it earlier throws at !!.
     */
    private val playlistTopIcShareColored by lazy {
        ResourceUtils.resolveBooleanAttr(R.attr.ic_share, context!!)
    }
    private val playlistTopButtonAddColored by lazy {
        ResourceUtils.resolveBooleanAttr(R.attr.playlist_vk_top_button_add, context!!)
    }

    fun showShareDialog(objectId: String, accessHash: String?) {
        val dialog = ShareVkDialog.newInstance(objectId, playlistHash = accessHash)
        val fm = fragmentManager!!
        // The dialog's tag is the class's simple name.
        dialog.showDialog(fm, ShareVkDialog::class.java.simpleName)
    }

    class PlaylistTopHolder(root: View) : HeaderHolder(root) {
        val textListenCount: TextView = root.findViewById(R.id.text_listen_count)
        val textDescription: TextView = root.findViewById(R.id.text_description)
        val textAuthor: TextView = root.findViewById(R.id.text_author)
        val textSubname: TextView = root.findViewById(R.id.text_subname)
        val buttonDownloadAll: View = root.findViewById(R.id.button_download)
        val textAddButton: TextView = root.findViewById(R.id.text_add_button)
        /**
         * Only this view is nullable, so setEmptyLayout reaches its background through ?.
         */
        val frameBackground: View? = root.findViewById(R.id.frame_background)
        val frameButtonAdd: View = root.findViewById(R.id.frame_button_add)
        val buttonShare: ImageView = root.findViewById(R.id.button_share)
    }

    override fun isSearchTask() = state.isOfflineItem()

    override fun attachToActivity() {
        super.attachToActivity()
        // After attaching, the list scrolls to the playing item.
        scrollToPlayingItem(false)
    }

    fun onPlayRequested() {
        // If this state is the one playing, the service's list is shown without loading again.
        if (state == PlayingService.currentState)
            onDataLoaded(PlayingService.audios, false, false)
        else loadData()
    }

    override fun onBackPressed(): Boolean {
        val handled = super.onBackPressed()
        // When the base class does not handle back, the state still steps back one entry, and the
        // base result is returned unchanged.
        if (!handled) state.popPrevious()?.let { prev -> state = prev }
        return handled
    }
}
