/*
 * Shows a user's VK playlists as a list or grid, loading them through VkApi and falling back to
 * positions saved in VkDB when the request fails. When the state's itemId is 1, the screen offers
 * creating, renaming and deleting playlists through NewPlaylistDialog and SureDialog. Otherwise
 * the context menu adds or removes playlists depending on isFollowed. Each action runs an API call
 * through io(), is bound to ON_DESTROY, and then updates the PlaylistsAdapter in place.
 * selectedPosition links the highlighted row, the rename dialog and its callback, and it survives
 * recreation together with the dialogs' reattached callbacks.
 */
package io.landaria.player.vk.fragments

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ListView
import android.widget.PopupMenu

import androidx.lifecycle.Lifecycle

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.landaria.player.R
import io.landaria.player.Adapters.CoverListAdapter
import io.landaria.player.Dialogs.NewPlaylistDialog
import io.landaria.player.Dialogs.SureDialog
import io.landaria.player.Fragments.AbsPlaylistFragment.PlaylistViewHolder
import io.landaria.player.Fragments.clearCovers
import io.landaria.player.Fragments.loadPlaylistCovers
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Fragments.resizeHolderViews
import io.landaria.player.Fragments.setFadeDurations
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.io
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.plugin.VkPlugin

class PlaylistsVkFragment : AbsVkFragment<PlaylistVk, PlaylistsVkFragment.PlaylistsAdapter>() {
    /**
     * Theme layout resolved in initView; the grid is set up only when this is nonzero, otherwise
     * spanCount and itemWidth stay 0.
     */
    private var itemLayoutRes: Int = 0

    /**
     * Row last chosen by selectItem or showEditDialog, -1 when none; renameCallbacks reads it to
     * find the playlist being renamed.
     */
    var selectedPosition = -1
        private set

    private var spanCount: Int = 0
    /**
     * Value returned by setupGridView, passed to the adapter as the item root width and the cover
     * size.
     */
    private var itemWidth: Int = 0

    override fun isCacheEnabled() = true
    override fun isSwipeEnabled() = true

    /**
     * itemId 1 shows the generic playlists title; any other id shows the state's title (null
     * becomes empty), with the cached icon for itemId 13 and the audio icon otherwise.
     */
    override fun updateTitle() {
        if (state.itemId == 1) {
            showStatusText(ResourceUtils.getStringById(R.string.playlists), R.attr.playlist)
        } else {
            val statusIcon = if (state.itemId == 13) R.attr.cached else R.attr.audio
            showStatusText(state.title.orEmpty(), statusIcon)
        }
    }

    /**
     * Attached to the create dialog shown under "tag_create", and reattached by that tag after
     * recreation.
     */
    private val createCallbacks = object : NewPlaylistDialog.NewPlaylistCallbacks {
        override fun isNameTaken(pls: String): Observable<Boolean> {
            return Observable.fromCallable {
                // With no adapter there are no names to clash with, so the check answers false;
                // otherwise titles are compared ignoring case.
                val adapter = adapter ?: return@fromCallable false

                (0 until adapter.dataCount).any { adapter.getItemAt(it).title.equals(pls, true) }
            }
        }

        override fun onPlaylistCreated(pls: String) {
            // The returned playlist goes in at data position 0, so a new playlist shows first;
            // failures go to the toast error handler.
            VkApi.addPlaylist(pls)
                .io()
                .bindUntilEvent(this@PlaylistsVkFragment, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer { item -> adapter?.insertItem(item, 0) }, Errors.toastErrorHandler)
        }
    }

    /**
     * Attached to the rename dialog under "tag_edit"; FalseCallable means no name is ever reported
     * as taken, including the current one.
     */
    private val renameCallbacks = object : NewPlaylistDialog.NewPlaylistCallbacks {
        override fun isNameTaken(pls: String): Observable<Boolean> {
            return Observable.fromCallable(FalseCallable)
        }

        override fun onPlaylistCreated(newName: String) {
            // Uses selectedPosition as it stands when the dialog confirms, so showEditDialog or
            // the restored state must have set it.
            val playlist = adapter!!.getItemAt(selectedPosition)
            VkApi.renamePlaylist(playlist, newName)
                .io()
                .bindUntilEvent(this@PlaylistsVkFragment, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer {
                    // The title changes locally only after the API call succeeds, then the adapter
                    // redraws.
                    playlist.title = newName
                    adapter?.notifyDataSetChanged()
                }, Errors.toastErrorHandler)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // The state is taken from the "extra.state" argument here; either !! throws when the
        // arguments or the parcel are missing.
        state = arguments!!.getParcelable("extra.state")!!

        if (state.itemId == 1) {
            // Only the user's own playlists list (itemId 1) gets the create item.
            addMenuItem(menu)
        }
    }

    override fun showData(data: List<PlaylistVk>) {
        // The first call builds the adapter with the layout and width from initView; later calls
        // only swap items, so the adapter and its action controller are kept.
        if (adapter == null) {
            adapter = PlaylistsAdapter(activity!!, data, itemLayoutRes, itemWidth)
            val mainActivity = mainActivity
            if (mainActivity != null && mainActivity.isWithTabs()) {
                adapter!!.enableTopView()
            }
        } else {
            adapter!!.updateItems(data)
        }
        subscribeTouchScrollListener()
    }

    override fun createDataObservable(): Observable<List<PlaylistVk>> {
        // Succeeding lists are saved as positions and passed on unchanged; on any error the saved
        // positions are emitted instead, and if none exist (null) the original error t is
        // rethrown.
        return VkApi.getUserAllPlaylists(state.resolvedId)
            .map { list ->
                VkDB.instance.savePlaylistPositions(state.resolvedId, list)
                list
            }
            .onErrorResumeNext(
                Function { t: Throwable ->
                    Observable.fromCallable {
                        VkDB.instance.getPlaylistPositions(state.resolvedId) ?: throw t
                    }
                })
    }

    /**
     * itemId 1 gives the own-playlists menu inflated from R.menu.playlists_menu; any other id
     * gives a menu built in code from each playlist's isFollowed flag.
     */
    fun createActionController(list: List<PlaylistVk>): ContextMenuController {
        if (state.itemId == 1) {
            return object : ContextMenuController(this@PlaylistsVkFragment) {
                override val pluginId: String
                    get() = VkPlugin.pluginId

                override fun getContextItems(position: Int): PlaylistVk {
                    return adapter!!.getItemAt(position)
                }

                override fun fillMenu(menu: Menu, position: Int) {
                    super.fillMenu(menu, position)

                    // Read-only playlists cannot be renamed, so their rename item is removed.
                    if (list[position].isReadOnly) {
                        menu.removeItem(R.id.rename)
                    }

                }

                override fun inflateMenu(popupMenu: PopupMenu, position: Int) {
                    popupMenu.inflate(R.menu.playlists_menu)
                }

                override fun handleMenuItem(menuItemId: Int, position: Int): Boolean {
                    when (menuItemId) {
                        R.id.menuDelete -> {
                            val message = getString(R.string.delete_playlist)
                            // Confirming deletes through removePlaylist with fromAdapter true,
                            // which drops the row on success.
                            SureDialog.FACTORY.showOnce({ position -> removePlaylist(position, true) }, this@PlaylistsVkFragment, "deletePlaylstNoAsk", message, position)
                        }
                        R.id.rename -> showEditDialog(position)
                        else -> return super.handleMenuItem(menuItemId, position)
                    }
                    return true
                }
            }
        } else {
            return object : ContextMenuController(this@PlaylistsVkFragment) {
                override val pluginId: String
                    get() = VkPlugin.pluginId

                override fun getContextItems(position: Int): PlaylistVk {
                    // Reads from the list captured when the controller was created, not from the
                    // adapter.
                    return list[position]
                }

                override fun fillMenu(menu: Menu, position: Int) {
                    super.fillMenu(menu, position)

                    // Followed playlists can be removed, the others can be added
                    if (list[position].isFollowed) {
                        // These ids match the cases in handleMenuItem below; both items go in at
                        // order 10.
                        menu.add(0, 2131165609, 10, ResourceUtils.getStringById(R.string.delete_playlist))
                            .setIcon(ResourceUtils.resolveDrawable(R.attr.delete, fragment.context!!))
                    } else {
                        menu.add(0, 2131165644, 10, ResourceUtils.getStringById(R.string.like))
                            .setIcon(ResourceUtils.resolveDrawable(R.attr.playlist_add, fragment.context!!))
                    }
                }

                override fun inflateMenu(popupMenu: PopupMenu, position: Int) {}

                override fun handleMenuItem(menuItemId: Int, position: Int): Boolean {
                    when (menuItemId) {
                        2131165644 -> {
                            // PlaylistAddResultHandler marks the playlist followed and shows a
                            // toast on success.
                            val playlist = adapter!!.getItemAt(position)
                            VkApi.addOtherPlaylistToMine(playlist)
                                .io()
                                .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                                .subscribe(PlaylistAddResultHandler(playlist), Errors.toastErrorHandler)

                        }
                        2131165609 -> {
                            val message = getString(R.string.delete_playlist)
                            // fromAdapter false keeps the row and only clears isFollowed on
                            // success.
                            SureDialog.FACTORY.showOnce({ position -> removePlaylist(position, false) }, this@PlaylistsVkFragment, "deletePlaylstNoAsk", message, position)
                        }
                        else -> return super.handleMenuItem(menuItemId, position)
                    }
                    return true
                }
            }
        }
    }

    /**
     * Read-only playlists go through addOtherPlaylistToMine and others through deletePlaylist, and
     * both yield a Boolean. On true, fromAdapter removes the row at position, otherwise isFollowed
     * is cleared and a toast is shown; false shows the error toast.
     */
    private fun removePlaylist(position: Int, fromAdapter: Boolean) {
        val playlist = adapter!!.getItemAt(position)
        val observable = if (playlist.isReadOnly) VkApi.addOtherPlaylistToMine(playlist) else VkApi.deletePlaylist(playlist)

        observable
            .io()
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe(Consumer { successfully ->
                if (successfully) {
                    if (fromAdapter) {
                        adapter!!.removeItemAt(position)
                    } else {
                        playlist.isFollowed = false
                        ToastHelper.showResource(2131230857)
                    }
                } else {
                    ToastHelper.showResource(R.string.error)
                }
            }, Errors.toastErrorHandler)
    }

    private fun showEditDialog(position: Int) {
        // Stored before the dialog opens so renameCallbacks can look up the playlist, even after
        // recreation.
        selectedPosition = position
        val oldTitle = adapter?.getItemAt(position)?.title
        val count = adapter?.count ?: 0
        // The 2 with the old title is passed here, versus 1 with null in the create path; count
        // comes from adapter.count rather than dataCount.
        val dialog = NewPlaylistDialog.newInstance(2, oldTitle, count)
        dialog.setNewPlaylistCallbacks(renameCallbacks)
        dialog.show(activity!!.supportFragmentManager, "tag_edit")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so the rename callback still finds its playlist once the fragment is recreated.
        outState.putInt("selected_position", selectedPosition)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the dialogs without listeners, so
            // they are found by tag and given their callbacks again.
            selectedPosition = savedInstanceState.getInt("selected_position", -1)
            var dialog = activity!!.supportFragmentManager
                .findFragmentByTag("tag_create") as NewPlaylistDialog?
            dialog?.setNewPlaylistCallbacks(createCallbacks)
            dialog = activity!!.supportFragmentManager.findFragmentByTag("tag_edit") as NewPlaylistDialog?
            dialog?.setNewPlaylistCallbacks(renameCallbacks)
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        // Resolved before super.initView runs.
        itemLayoutRes = ResourceUtils.resolveAttributeResourceId(R.attr.playlist_gridlayout, activity!!)
        super.initView(view, savedInstanceState)

        if (itemLayoutRes != 0) {
            spanCount = context!!.resources.getInteger(R.integer.playlists_span_count)
            val width = context!!.resources.getDimension(R.dimen.playlist_width).toInt()

            // Receives the span count and the playlist width twice; the returned value becomes
            // itemWidth.
            itemWidth = setupGridView(spanCount, width, width)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuCreate -> {
                // The data count is passed, so spacer rows are not counted.
                val count = adapter?.dataCount ?: 0
                val dialog = NewPlaylistDialog.newInstance(1, null, count)
                dialog.setNewPlaylistCallbacks(createCallbacks)
                dialog.show(activity!!.supportFragmentManager, "tag_create")
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
        val adapter = adapter
        // Taps on top spacer positions are ignored; other list positions are converted with
        // toDataPosition before the playlist is read.
        if (adapter != null && !adapter.isTopSpacerPosition(i)) {
            mainActivity?.refreshBannerMargin()

            val playlist = this.adapter!!.getItemAt(this.adapter!!.toDataPosition(i))
            // Opens the playlist's tracks with a state copy carrying its title, owner, id, access
            // hash and read-only flag.
            val tracksFragment = TracksVkFragment().setState(state.copyWith(26, playlist.title, playlist.ownerId, playlist.id, playlist.accessHash, playlist.isReadOnly))
            mainActivity!!.slidingMenu.touchModeAbove = 1
            // The scroll position is handed over in the new fragment's arguments before switching.
            tracksFragment.putArgs { transferScrollPositionData(this) }
            switchContent(tracksFragment, true)
        }
    }

    inner class PlaylistsAdapter(context: Context, data: List<PlaylistVk>, private val layoutRes: Int, private val width: Int) :
        CoverListAdapter<PlaylistVk, PlaylistViewHolder>(context, data, createActionController(data as MutableList<PlaylistVk>), this@PlaylistsVkFragment.listView) {

        override fun selectItem(position: Int, view: View) {
            // Selection is ignored when no action controller exists.
            if (actionController == null) return

            selectedPosition = position

            // Highlight the direct child of the list that contains the clicked view
            var itemView: View? = view
            // The walk stops with null when a parent is not a ViewGroup or no ancestor sits
            // directly in a ListView, and then nothing is activated.
            while (itemView != null && itemView.parent !is ListView) {
                val p = itemView.parent
                itemView = if (p is ViewGroup) p else null
            }
            itemView?.isActivated = true

            // Dispatched after selectedPosition is set, so menu handlers see the new row.
            dispatchItemClick(position, view)
        }

        override fun bindViewHolder(position: Int, holder: PlaylistViewHolder) {
            // Views are recycled, so the activated state is reset on every bind from
            // selectedPosition.
            holder.itemView.isActivated = selectedPosition == position
            val playlist = getItemAt(position)
            // The dots view carries its row position and uses the adapter as its click listener,
            // which lets the click map back to the playlist.
            holder.dots.tag = position
            clearCovers(holder.covers)
            holder.title.text = playlist.title
            // trackCount!! throws when the count is null; a playlist with 5 tracks yields the
            // plural string for 5, then " - " and authorName.
            holder.subTitle.text = context.resources.getQuantityString(R.plurals.tracks, playlist.trackCount!!, playlist.trackCount) + " - " + playlist.authorName
            // Null cover entries are dropped before the covers are loaded at the item width.
            val covers = ArrayList(playlist.covers.filterNotNull())
            loadPlaylistCovers(width, covers, holder.covers, context)
        }

        fun insertItem(item: PlaylistVk, dataPosition: Int) {
            (getItems() as MutableList<PlaylistVk>).add(dataPosition, item)
            // A full refresh is used because the insert shifts every later position.
            notifyDataSetChanged()
        }

        override fun createViewHolder(position: Int, parent: ViewGroup): PlaylistViewHolder {
            val root = inflateView(layoutRes, parent)
            val holder = PlaylistViewHolder(root)
            // The width applies only when the inflated root already has layout params.
            root.layoutParams?.width = width
            setFadeDurations(holder.covers)
            resizeHolderViews(width, holder.covers)
            holder.dots.setOnClickListener(this)
            // The menu button is hidden, so the dots serve as the menu trigger.
            holder.menuButton?.visibility = View.GONE
            return holder
        }

        fun removeItemAt(position: Int) {
            (getItems() as MutableList<PlaylistVk>).removeAt(position)
            notifyDataSetChanged()

            // Posted so the action bar scroll is synced after the list has laid out without the
            // removed row.
            listView?.post { syncActionBarScroll() }
        }

        override val topViewCount: Int
            get() = if (hasTopView()) {
                (listView as? GridView)?.numColumns ?: 0
            } else 0
    }
}
