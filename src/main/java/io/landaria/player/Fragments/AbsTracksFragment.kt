/*
 * Provides the shared base for list screens that show audio tracks. It loads an item provider
 * either straight from the playing service's queue or from the state's audio observable, binds it
 * into an adapter, and, for playlists, adds a header with name, info, covers and a shuffle button.
 * Taps go through playItemAt, playShuffled or playFirstTrack. When the list's state matches the
 * service's current state, these restart inside the existing queue; otherwise they hand the whole
 * list to the main activity as a new global playlist. Drag sorting is switched by swapping a
 * DragSortController built in the companion object. A java.util.Observer attached in showData
 * keeps the header and rows fresh until the data is replaced or the view is destroyed.
 */
package io.landaria.player.Fragments

import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.mobeta.android.dslv.DragSortController
import com.mobeta.android.dslv.DragSortListView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Adapters.AudioSelectionAdapter
import io.landaria.player.App
import io.landaria.player.Datas.AudioListData
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.v.MessageEvent
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Fragments.AbsPlaylistFragment.CoverImagesHolder
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.Helpers.actioncontroller.TracksActionModeController
import io.landaria.player.Datas.enums.isAvailable
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.setTextOrHide
import io.landaria.player.Utils.subscribeOnAndObserveMain
import io.landaria.player.vk.plugin.VkState
import java.util.ArrayList
import java.util.Observer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * STATE is re-read from the "extra.state" argument in restoreState and onCreateOptionsMenu, and
 * ADAPTER comes from createAdapter. Because this class is the DragSortListener, the list view
 * calls drag, drop and remove here while sorting is enabled.
 */
abstract class AbsTracksFragment<STATE : AbsState<*>, ADAPTER : AudioSelectionAdapter> :
        AbsListFragment<STATE, ADAPTER, ItemProvider<*>>(), DragSortListView.DragSortListener {

    /**
     * Created lazily from the state in afterViewCreated or onCreateOptionsMenu. onActivityResult,
     * onBackPressed, the click handlers and menu handling all dereference it with !!, so they rely
     * on one of those two having run first.
     */
    protected var actionController: TracksActionModeController? = null
        private set
    protected var isKeepScrollPosition = false
    /**
     * Read from a theme attribute in loadThemeColors; setEmptyLayout tints the shuffle button's
     * background only when it is true.
     */
    protected var isShuffleTinted = false
        private set
    /**
     * All three conditions must hold: same state object as the service, a non-empty service queue,
     * and the state's isQueueModified flag. Only then does createDataObservable read the queue
     * itself instead of reloading from the state.
     */
    protected val isPlayingListCurrent: Boolean
        get() = state == PlayingService.currentState
                && PlayingService.audios.size() > 0
                && this.state.isQueueModified

    /**
     * Non-null exactly while drag sorting is on, because toggleDragSort replaces it with
     * createDragController's result, which is null when disabling. The drag menu title and icon
     * are chosen from this null check.
     */
    private var dragController: DragSortController? = null
    /**
     * Loaded from the "scrollitem" preference (default true); scrollToPlayingItem skips animated
     * scrolling when it is false.
     */
    private var scrollToCurrentItem = false
    /**
     * Kept only while drag sorting is on and showDragIcon is set, so that onColorFilterChanged can
     * retint the live menu icon.
     */
    private var dragIcon: Drawable? = null
    private var showDragIcon = false
    private var headerView: View? = null
    /**
     * Caches the list's top panel the first time it is found. Once set, a scroll listener is
     * installed and onMessageReceived re-checks the action bar shadow against it.
     */
    private var topPanelShadowView: View? = null
    /**
     * Holds only the latest header-cover subscription; it is disposed in onDestroyView if still
     * active.
     */
    private var headerCoversDisposable: Disposable? = null
    private var playlistCoverSize = 0
    /**
     * True only for the default state when the theme enables it. It hides the action bar shadow
     * after view creation and makes onDestroyView reset the shadow visibility.
     */
    private var showCaseOnStart = false
    /**
     * Once true, playItemAt no longer opens the playback panel on a tap; afterViewCreated seeds it
     * from a preference and the license.
     */
    private var promptShown = false
    /**
     * Starts as the negation of MainActivity.shouldRestoreScrollPosition(). The first onStart that
     * finds it false only sets it; every later onStart scrolls to the playing track without
     * animation.
     */
    private var wasStarted = false

    /**
     * Decides what an empty result means. When true, onDataLoaded shows the "add playlist" title;
     * when false, the empty data still goes to onDataReceived.
     */
    protected open val shouldLoadSomeData: Boolean
        get() = true

    /**
     * Null whenever the view model's data is not an AudioListData, which is what keeps the header
     * limited to playlist-like data.
     */
    private val currentPlaylist: AudioListData<*>?
        get() = dataViewModel.data as? AudioListData<*>

    /**
     * Null when no header exists or its tag is not a HeaderHolder.
     */
    private val headerHolder: HeaderHolder?
        get() = headerView?.tag as? HeaderHolder

    /**
     * Resolves the header's views once. The inflated layout must contain all five ids, because
     * each field is declared non-null.
     */
    open class HeaderHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val imageHolder: CoverImagesHolder = CoverImagesHolder(root)
        val nameView: TextView = root.findViewById(R.id.name)
        val infoView: TextView = root.findViewById(R.id.info)
        val shuffleButton: View = root.findViewById(R.id.shuffleButton)
        val iconView: ImageView = root.findViewById(R.id.list_item_icon)
    }

    /**
     * Runs whenever the observed item list notifies its observers. It rebinds the playlist header
     * with covers and text, then redraws the rows.
     */
    private val dataObserver = Observer { _, _ ->
        currentPlaylist?.let { addOrUpdatePlaylistHeader(it) }
        (adapter as AudioSelectionAdapter?)?.notifyDataSetChanged()
    }

    /**
     * Does nothing until checkActionBarShadowVisibilityOnScroll has cached the top panel.
     * ViewUtils then picks the visibility, which is passed on to the activity.
     */
    private fun checkActionBarShadowVisibility() {
        if (topPanelShadowView == null) {
            return
        }
        val actionBarShadowView = mainActivity?.actionBarShadow ?: return
        ViewUtils.showTopOrBottomView(actionBarShadowView, topPanelShadowView!!) { visibility ->
            mainActivity?.setActionBarShadowVisibility(visibility)
        }
    }

    /**
     * Uses the cached panel or looks it up in the list, and returns early if neither exists or the
     * activity has no shadow view. Callers post it after view creation and after each data load,
     * so a later call can succeed once the panel is laid out.
     */
    private fun checkActionBarShadowVisibilityOnScroll() {
        val topPanelView = topPanelShadowView
                ?: listView?.findViewById<View>(R.id.exp_list_top_panel)
                ?: return
        val actionBarShadowView = mainActivity?.actionBarShadow ?: return
        val showShadow = {
            ViewUtils.showTopOrBottomView(actionBarShadowView, topPanelView) { visibility ->
                mainActivity?.setActionBarShadowVisibility(visibility)
            }
        }

        // The scroll listener is installed only on the first successful lookup, because the cache
        // becomes non-null right here. From then on every scroll re-evaluates the shadow.
        if (topPanelShadowView == null) {
            topPanelShadowView = topPanelView
            listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

                override fun onScroll(
                        view: AbsListView,
                        firstVisibleItem: Int,
                        visibleItemCount: Int,
                        totalItemCount: Int
                ) {
                    showShadow()
                }
            })
        }
        // Evaluates once immediately, so the shadow is correct even before the user scrolls.
        showShadow()
    }

    /**
     * Skipped without a context; it is called only just before the first header is created, so
     * both values are fixed from then on.
     */
    private fun loadThemeColors() {
        if (context != null) {
            playlistCoverSize = ResourceUtils.resolveDimenPixelSize(R.attr.pressedColor, context!!)
            isShuffleTinted = ResourceUtils.resolveBooleanAttr(R.attr.shuffleTint, context!!)
        }
    }

    /**
     * z1 and z2 are forwarded as the isCover and isText flags of bindPlaylistHeader. For a
     * non-empty list, the first call inflates the header, adds it to the list and does the
     * one-time binding; later calls reuse the holder. For an empty list, the header stays attached
     * but becomes INVISIBLE, keeping its space.
     */
    private fun addOrUpdatePlaylistHeader(
            p: AudioListData<*>,
            z1: Boolean = true,
            z2: Boolean = true
    ) {
        if (p.createItem().size() > 0) {
            val b: HeaderHolder
            if (headerView == null) {
                loadThemeColors()
                b = createHeaderHolder()
                headerView = b.itemView
                (listView as ListView).addHeaderView(headerView, null, false)
                bindPlaylistTopHolderOnce(b, p)
            } else {
                b = headerHolder!!
            }
            bindPlaylistHeader(b, p, z1, z2)
            headerView!!.visibility = View.VISIBLE
        } else {
            headerView?.visibility = View.INVISIBLE
        }

    }

    /**
     * Picks a start index through PlayingService.pickIndex, passing the service's current track
     * index only when this adapter's list is the service queue and -1 otherwise. Playback then
     * follows the same three-way choice as playItemAt. Shuffle mode is requested from the service
     * whenever it is off, even when the chosen track was unplayable and only a toast appeared.
     */
    fun playShuffled() {
        if (((adapter as AudioSelectionAdapter?)?.count ?: 0) > 0) {
            val id = PlayingService.pickIndex(
                (adapter as AudioSelectionAdapter).count,
                if ((adapter as AudioSelectionAdapter).audioList == PlayingService.audios) PlayingService.indexTrack else -1
            )
            val a = (adapter as AudioSelectionAdapter).audioList
            val audio = (adapter as AudioSelectionAdapter).getAudio(id)
            val mainActivity = mainActivity
            var res: Int = -1
            when {
                audio.isUnplayable
                        && !AbsAudio.isAvailableFor(
                    audio,
                    false,
                    state
                ) -> ToastHelper.showText(audio.placeholderCover)

                else -> {
                    // Finds the track in the existing queue, with a fast path when the same index
                    // already holds it. Example: pick 3 and queue item 3 equal to the audio gives
                    // res 3. Otherwise positionOf searches the queue; a negative result, or a
                    // different state, falls through to replacing the global playlist.
                    if (a.state == PlayingService.currentState) res =
                            if (id < PlayingService.audios.size() && PlayingService.audios.getItem(id) == audio)
                                id
                            else PlayingService.audios.positionOf(audio)
                    if (res >= 0) {
                        PlayingService.play = true

                        mainActivity?.changeRefreshCount(res)
                    } else {
                        mainActivity?.changePlaylistGlobally(
                            a,
                            id,
                            continue_ = false,
                            createQueue = true,
                            startService = true
                        )
                    }
                }
            }
            if (!PlayingService.isShuffle) {
                activity?.startService(
                        Intent(
                                activity,
                                PlayingService::class.java
                        ).setAction("io.landaria.player.action.shuffle")
                )
            }
        }
    }

    /**
     * Called once from showData when no adapter exists yet; later data goes through setAudioHolder
     * instead.
     */
    protected abstract fun createAdapter(data: ItemProvider<*>): ADAPTER

    fun createActionController(data: ItemProvider<*>): ContextMenuController =
            data.createItem().getActionController(this, true)

    /**
     * Flips drag sorting on or off. Any existing controller stops sorting first. The new
     * controller is enabled only if none existed, so the first call returns a controller and the
     * next one returns null.
     */
    protected fun toggleDragSort() {
        dragController?.setSortEnabled(false)
        val construction = dragController == null
        dragController = createDragController(
            enabled = construction,
            listView = listView as DragSortListView,
            adapter = adapter as AudioSelectionAdapter?,
            listener = this,
            handleId = R.id.drag_handle
        )
    }

    /**
     * When this screen shows the live queue, the queue object itself is emitted, so the adapter
     * and the service share one list. Any other case loads from the state.
     */
    override fun createDataObservable(): Observable<ItemProvider<*>> {
        AppLogger.debug("sort: createDataObservable AbsTracksFragment: state = $state, is current state = ${state == PlayingService.currentState}")
        return if (isPlayingListCurrent) Observable.fromCallable<ItemProvider<*>> { PlayingService.audios }
        else state.audioObservable
    }

    override fun drag(from: Int, to: Int) {}

    /**
     * Action results are forwarded so that actions started from the action controller receive
     * their outcome.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        actionController!!.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * Forwards plugin notices together with the adapter's current list, or null before an adapter
     * exists.
     */
    override fun showDialog(id: Int, pluginId: String, urlExpired: Boolean) {
        val adapter = adapter as AudioSelectionAdapter?
        notifyPluginChanged(id, pluginId, urlExpired, adapter?.audioList)
    }

    /**
     * i is a list position including headers. Example: with one header, i = 4 gives data index 3.
     * The method returns early without an adapter or a local audio at that index. An unplayable
     * track shows a toast, the already-current track of the same state gets sendPlayAction, and
     * anything else is played within the queue or set as a new global playlist.
     */
    protected fun playItemAt(i: Int, isClicked: Boolean) {
        val lv = listView as ListView?
        val headerCount = lv?.headerViewsCount ?: 0
        val ri = i - headerCount
        val adapter = adapter as AudioSelectionAdapter? ?: return
        val audio = adapter.getLocalAudio(ri) ?: return
        val a = (this.adapter as AudioSelectionAdapter).audioList

        val mainActivity = mainActivity
        var res: Int = -1
        when {
            audio.isUnplayable
                    && !AbsAudio.isAvailableFor(audio, false, this.state) -> ToastHelper.showText(audio.placeholderCover)

            audio == PlayingService.currentAudio
                    && PlayingService.currentState == a.state -> mainActivity!!.sendPlayAction()
            else -> {
                if (a.state == PlayingService.currentState) res = if (ri < PlayingService.audios.size() && PlayingService.audios.getItem(ri) == audio) ri else PlayingService.audios.positionOf(audio)
                if (res >= 0) {
                    PlayingService.play = true

                    mainActivity?.changeRefreshCount(res)
                } else {
                    mainActivity?.changePlaylistGlobally(
                        a,
                        ri,
                        continue_ = false,
                        createQueue = true,
                        startService = true
                    )
                }
                // The panel prompt needs an available license, a real tap, no earlier prompt and a
                // non-first launch. It stores the wasClicked preference, so afterViewCreated sets
                // promptShown on later screens. The panel expands 150 ms later through the
                // activity's handler.
                if (App.instance.license.isAvailable() && isClicked && !promptShown) {
                    val activity = mainActivity
                    if (activity != null && !activity.isFirstLaunch) {
                        if (mainActivity?.playbackFragment != null) {
                            App.preferences.edit().putBoolean(wasClickedKey, true).apply()
                            mainActivity?.playbackFragment!!.setPanelVisible(true)
                        }
                        promptShown = true
                        mainActivity?.let {
                            it.handler?.postDelayed({
                                val panel = mainActivity?.playbackPanel
                                panel?.expand()
                            }, 150)
                        }
                    }
                }

            }
        }
    }

    /**
     * Retints everything that uses the global color filter: rows, the drag icon, the drag
     * controller's background and the shuffle button.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        (adapter as AudioSelectionAdapter?)?.notifyDataSetChanged()
        val di = dragIcon
        di?.colorFilter = filter

        dragController?.let { applyDragColor(it) }
        headerHolder?.let { setEmptyLayout(it) }
    }

    /**
     * Returns before adding anything when the screen is unavailable. Search is hidden for VkState
     * playlist items. The drag item appears only for drag-sortable states when the activity has no
     * toolbarHelper, and its title and icon show the action the next tap will take.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (isUnavailable) {
            return
        }
        state = arguments!!.getParcelable<STATE>("extra.state")!!
        if ((this.state as? VkState)?.isPlaylistItem() != true) {
            inflater.inflate(R.menu.menu_search, menu)
        }
        if (this.state.isDragSortable) {
            if (mainActivity?.toolbarHelper == null) {
                val menuItem: MenuItem
                if (dragController == null) {
                    menuItem = menu.add(0, R.id.menu_drag, 10, getString(R.string.tap_to_drag))
                } else {
                    menuItem = menu.add(0, R.id.menu_drag, 10, getString(R.string.tap_to_disable_drag))
                }
                menuItem.icon = ResourceUtils.resolveDrawable(
                    if (dragController == null) R.attr.iconDragSort else R.attr.iconDragSortDisable,
                    activity!!
                )
                // dragIcon is set to null while sorting is off, so onColorFilterChanged only
                // retints an icon that is shown in the drag-on state.
                if (showDragIcon) {
                    dragIcon = if (dragController != null) {
                        menuItem.icon
                    } else {
                        null
                    }
                    dragIcon?.setColorFilter(AbsMainActivity.colorFilter)
                }
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        // A hidden save item is added for modified queues at order 9, just before the drag item at
        // 10. onOptionsItemSelected handles it by saving the queue as a playlist.
        if (actionController == null) {
            actionController = state.createActionController(this)
        }
        actionController!!.prepareMenu(menu, inflater)
        if (state.isQueueModified) {
            menu.add(
                    0,
                    R.id.menu_text_save,
                    9,
                    ResourceUtils.getStringById(R.string.save)
            ).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER).setVisible(false)
                .icon = ResourceUtils.resolveDrawable(
                R.attr.iconSave,
                requireActivity()
            )
        }


    }

    /**
     * afterViewCreated runs before the base setup, so the action controller, preferences and any
     * playlist header exist first. The shadow check is posted so it runs after layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        afterViewCreated()
        super.onViewCreated(view, savedInstanceState)
        listView!!.post { checkActionBarShadowVisibilityOnScroll() }
    }

    /**
     * Non-playlist data removes any existing header and clears the reference, so a later playlist
     * builds a fresh one.
     */
    override fun onDataLoaded(data: ItemProvider<*>, local: Boolean, isDirectLoad: Boolean) {
        if (data is AudioListData<*>) {
            addOrUpdatePlaylistHeader(data)
        } else if (headerView != null) {
            (listView as ListView).removeHeaderView(headerView)
            headerView = null
        }
        super.onDataLoaded(data, local, isDirectLoad)
        // Empty data hides the header again, since addOrUpdatePlaylistHeader may have just shown
        // it or left it alone.
        if (data.createItem().size() == 0) {
            headerView?.visibility = View.INVISIBLE
            if (shouldLoadSomeData) {
                runOrRefresh {
                    showTitleRes(
                            R.string.add_playlist,
                            state.identifier.orEmpty()
                    )

                }
            } else {
                onDataReceived(data)
            }
        } else {
            // Audio handling runs before onDataReceived, so queue changes made there precede the
            // adapter update.
            onDataLoadedAudios(data.createItem(), isDirectLoad)
            onDataReceived(data)
        }
        // Re-posted after each load because the top panel may only exist once the new rows are
        // laid out.
        listView!!.post { checkActionBarShadowVisibilityOnScroll() }
    }

    /**
     * Reconciles this list with the service queue in one of three ways. It restores the last
     * session when the queue is empty, re-announces the queue when this is the same list, or
     * re-targets the current track onto this list. Finally it may scroll to the playing row.
     */
    protected open fun onDataLoadedAudios(audios: AbsAudios<*>, afterCreation: Boolean) {
        AppLogger.warn(
                "sfragment fromSearch = " + this.arguments!!.getBoolean(
                        "extra.from_search",
                        true
                ) + " prevFragmentInSearch = " + PlayingService.currentState.previousFragmentInSearch + " afterCreation = " + afterCreation + " audiosSize =" + PlayingService.audios.size()
        )


        var scrollToPlayingItem: Boolean? = null
        // Restores a session. The saved "Landaria.CurTime" offset is used only when findStartIndex
        // matched; a -1 becomes index 0 with offset 0. The service is not started here.
        if (PlayingService.audios.size() == 0 && isPlayingState()) {
            AppLogger.debug("#QueueShuffle maySetGlobalAudios: scrollToTrackFromPref")
            var scrollToTrackFromPref =
                    PlayingService.findStartIndex(audios)
            val timeFromPref =
                    if (scrollToTrackFromPref >= 0) App.preferences.getInt(
                            "Landaria.CurTime",
                            0
                    ) else 0
            if (scrollToTrackFromPref < 0) {
                scrollToTrackFromPref = 0
            }
            mainActivity?.changePlaylistGlobally(
                    audios,
                    scrollToTrackFromPref,
                    false,
                    null,
                    false,
                    timeFromPref
            )

            selectCurrentItem()
            listView?.post {
                scrollToPositionSafely(
                        listView!!,
                        adjustPosition(scrollToTrackFromPref)
                )
            }
        } else {
            // With the same list object and an unmodified queue, the content message is posted
            // while the activity's audio observers are detached; they are attached again right
            // after.
            scrollToPlayingItem = audios == PlayingService.audios
            if (scrollToPlayingItem && PlayingService.currentState.isQueueUnmodified) {
                AppLogger.debug("#QueueShuffle maySetGlobalAudios: restoreTrackScroll")
                mainActivity?.detachObservers()
                EventBus.getDefault().post(
                        PlayingService.ServiceContentMessage(
                                audios,
                                PlayingService.indexTrack
                        )
                )
                mainActivity?.attachAudioObservers()
            } else if ((state == PlayingService.currentState || PlayingService.currentState.filter != null)
                    && PlayingService.currentState.isQueueUnmodified
            ) {
                // When this or a filtered state is playing with an unmodified queue, the current
                // audio is searched in the new list. The saved time offset is read only on a
                // match.
                AppLogger.debug("#QueueShuffle maySetGlobalAudios: 4")
                val audio = PlayingService.currentAudio
                var timeFromPref = 0
                var id = -1
                if (audio != null) {
                    val size = audios.size()
                    loop@ for (i in 0 until size) {
                        if (audios.getItem(i) == audio) {
                            id = i
                            timeFromPref = App.preferences.getInt("Landaria.CurTime", 0)
                            break@loop
                        }
                    }
                }
                // With a match, the list becomes the global playlist at that index without
                // starting the service. The scroll is delayed 100 ms, after that change.
                if (id >= 0) {
                    mainActivity?.changePlaylistGlobally(
                        audios,
                        id,
                        continue_ = false,
                        createQueue = true,
                        startService = false,
                        offset = timeFromPref
                    )
                    listView?.postDelayed({
                                              scrollToPositionSafely(
                                                      listView!!,
                                                      adjustPosition(id)
                                              )
                                          }, 100)

                }
            }
        }
        // A null scrollToPlayingItem means the session-restore branch ran. The list-to-queue
        // comparison is then evaluated here, after that branch's changePlaylistGlobally call.
        if (afterCreation && (scrollToPlayingItem
                        ?: (audios == PlayingService.audios))
        ) {
            listView?.post { scrollToPositionSafely(listView!!, adjustPosition(PlayingService.indexTrack)) }
        }

    }

    /**
     * Does nothing unless the theme asks for tinting. It is reused by onColorFilterChanged, so the
     * button follows color changes.
     */
    protected open fun setEmptyLayout(holder: HeaderHolder) {
        if (isShuffleTinted) {
            val shuffleButton = holder.shuffleButton

            shuffleButton.background.let {
                it?.setColorFilter(AbsMainActivity.colorFilter)
            }
        }

    }

    /**
     * Runs once per header view: it wires the shuffle button to playShuffled and makes it visible.
     */
    protected open fun bindPlaylistTopHolderOnce(holder: HeaderHolder, data: AudioListData<*>) {
        holder.shuffleButton.setOnClickListener { playShuffled() }
        holder.shuffleButton.visibility = View.VISIBLE
        setEmptyLayout(holder)
    }

    /**
     * isText rebinds name and subtitle; isCover re-subscribes to the item paths. The subscription
     * is bound until ON_DESTROY, and the result is delivered on the main thread.
     */
    protected open fun bindPlaylistHeader(
            d: HeaderHolder,
            e: AudioListData<*>,
            isCover: Boolean,
            isText: Boolean
    ) {
        if (isText) {
            d.nameView.setTextOrHide(e.name)
            d.infoView.text = e.subtitle
        }
        if (isCover) {
            headerCoversDisposable = e.observeItemPaths()
                    .subscribeOnAndObserveMain()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe({ list ->
                           val iconView = d.iconView
                           val visibility: Int
                           // With no paths, the playlist's own icon is shown in place of covers;
                           // with paths, the icon is hidden and the covers are loaded.
                           if (list.isEmpty()) {
                               d.iconView.setImageResource(
                                   ResourceUtils.resolveAttributeResourceId(
                                       e.iconRes,
                                       context!!
                                   )
                               )
                               visibility = View.VISIBLE
                           } else {
                               visibility = View.GONE
                           }
                           iconView.visibility = visibility
                           // A zero corner radius becomes null before being passed to
                           // loadPlaylistCovers.
                           var r: Float? = ResourceUtils.resolveDimen(R.attr.mainCornerRadius, context!!)
                           if (r == 0f) {
                               r = null
                           }
                           loadPlaylistCovers(
                               playlistCoverSize,
                               list,
                               d.imageHolder,
                               context!!,
                               e.titleRes,
                               r,
                               r
                           )
                       }, { AppLogger.error("Error during getting image url", it) })
        }
    }

    /**
     * Hides the header on a failed load but keeps it attached.
     */
    override fun onError(ex: Throwable) {
        super.onError(ex)
        headerView?.visibility = View.INVISIBLE
    }

    /**
     * Needs the index inside the queue. Example: queue size 5 and index 7 does nothing at all. It
     * also needs the adapter to show the queue and be non-empty. Animation additionally needs the
     * "scrollitem" preference, and the rows are redrawn whenever the bounds check passes.
     */
    protected fun scrollToPlayingItem(animate: Boolean, indexToScroll: Int = PlayingService.indexTrack) {
        if (adapter != null && PlayingService.audios.size() > indexToScroll) {
            if ((adapter as AudioSelectionAdapter).count == 0
                    || PlayingService.audios != (adapter as AudioSelectionAdapter).audioList
            ) {
                AppLogger.warn("playback: doesn't scroll to item, because it is not a current list!")
            } else {
                AppLogger.warn("playback: scroll to current item in list, index = $indexToScroll withScroll = $animate")
                if (animate && scrollToCurrentItem) {
                    val i = adjustPosition(indexToScroll)
                    smoothScrollToPositionCompat(listView!!, i)
                }
            }
            (adapter as AudioSelectionAdapter).notifyDataSetChanged()
        }
    }

    override fun onNeedToRefresh(
            showNotification: Boolean,
            animate: Boolean,
            currentPosition: Int?,
            currentAudios: ArrayList<Int>?
    ) {
        super.onNeedToRefresh(showNotification, animate, currentPosition, currentAudios)
        // Refreshes header text and, only when animating, covers, since z2 is passed as false.
        currentPlaylist?.let { addOrUpdatePlaylistHeader(it, animate, false) }
    }

    /**
     * With an unmodified queue the adapter's own list is reordered. Otherwise the move goes
     * through the activity's queue action. Both paths are wrapped by the adapter's image-loading
     * helper.
     */
    override fun drop(from: Int, to: Int) {
        if (state.isQueueUnmodified) {
            (adapter as AudioSelectionAdapter?)?.runWithImageLoading(listView) {
                (adapter as AudioSelectionAdapter?)?.audioList?.moveItem(from, to, true)
            }
        } else {
            (adapter as AudioSelectionAdapter?)?.runWithImageLoading(listView) {
                mainActivity?.actionThatCanChangeQueue { audios -> audios.moveItem(from, to, true) }
            }
        }
    }

    /**
     * Removal goes through the activity's queue action and is ignored while queueModified is 0.
     */
    override fun remove(which: Int) {
        if (state.queueModified != 0) {
            mainActivity!!.actionThatCanChangeQueue { audios -> audios.removeAndUpdate(which) }
        }
    }

    // Shows the drag hint once the list is long enough and drag sorting is on
    protected fun selectCurrentItem() {
        // A dataCount above 4 means at least five tracks. The "case_drag_shown" flag is stored
        // right away, so the hint appears at most once per install.
        if (dragController != null && adapter != null) {
            if ((adapter as AudioSelectionAdapter).dataCount > 4
                    && !App.preferences.getBoolean(
                            "case_drag_shown",
                            false
                    )
            ) {
                mainActivity!!.showShowCase(ShowCaseDialog.ShowCaseMode.ListDrag)
                App.preferences
                    .edit()
                    .putBoolean("case_drag_shown", true)
                    .apply()
            }
        }
    }

    /**
     * The layout comes from the theme's playlistHeaderLayout attribute and is inflated against the
     * list without attaching it.
     */
    open fun createHeaderHolder(): HeaderHolder {
        val view = layoutInflater.inflate(
                ResourceUtils.resolveAttributeResourceId(R.attr.playlistHeaderLayout, context!!),
                listView,
                false
        )
        return HeaderHolder(view)
    }

    /**
     * Prepares the action controller and preferences, then builds the header if playlist data is
     * already present.
     */
    private fun afterViewCreated() {
        arguments!!.getBoolean("arg_animate_on_start_false", false)
        if (actionController == null) {
            actionController = state.createActionController(this)
        }
        scrollToCurrentItem = App.preferences.getBoolean("scrollitem", true)
        // With the preference absent its default is true, so promptShown starts true; it is false
        // only when the preference holds false and a license is available.
        promptShown = (App.preferences
                               .getBoolean(wasClickedKey, true) || !App.instance.license.isAvailable())
        currentPlaylist?.let { addOrUpdatePlaylistHeader(it) }
        if (showCaseOnStart) mainActivity?.setActionBarShadowVisibility(View.INVISIBLE)
    }

    /**
     * The observer is moved from the old holder's items to the new data's items before anything
     * else, so only one data set drives refreshes. The first call creates the adapter and
     * positions the list; later calls swap data into the same adapter.
     */
    override fun showData(data: ItemProvider<*>) {
        if (adapter != null) {
            (adapter as AudioSelectionAdapter).audioHolder.createItem().deleteObserver(dataObserver)
        }
        data.createItem().addObserver(dataObserver)
        if (adapter == null) {
            adapter = createAdapter(data)
            if ((mainActivity?.isWithTabs()) == true) {
                adapter?.enableTopView()
            }
            selectCurrentItemOrNone()
            selectCurrentItem()
        } else {
            val a = adapter as AudioSelectionAdapter
            a.setAudioHolder(data, createActionController(data))
        }
        refreshEmptyState()
    }

    /**
     * The save item does not return true itself; after saving, the result of the base class's
     * handler is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.menu_show_case) {
            mainActivity!!.showShowCase(
                        if (state.isDragSortable) ShowCaseDialog.ShowCaseMode.StartUpListAndDrag
                        else ShowCaseDialog.ShowCaseMode.StartUpList
            )
            return true
        }

        if (id == R.id.menu_drag) {
            toggleDragSort()
            activity?.invalidateOptionsMenu()
            return true
        }
        if (id == R.id.menu_text_save) {
            mainActivity?.saveQueueAsPlaylist()
        } else if (actionController!!.onMenuItemSelected(item)) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Hook for subclasses whose rows don't line up one-to-one with queue indexes; the base returns
     * the position unchanged.
     */
    protected open fun adjustPosition(position: Int): Int {
        return position
    }

    /**
     * Scrolling is animated and follows scrollToPlayingItem's checks that the list is the queue.
     */
    override fun onItemSelected(position: Int) {
        if (isUnavailable) return
        scrollToPlayingItem(true)

    }

    /**
     * The state is always re-read from arguments. Scroll data is restored only on a fresh start
     * without saved state.
     */
    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)
        val args = arguments
        state = args!!.getParcelable<STATE>("extra.state")!!
        if (savedInstanceState == null) {
            restoreScrollPositionData(state)
        }
        wasStarted = !MainActivity.shouldRestoreScrollPosition()
        showDragIcon = ResourceUtils.resolveBooleanAttr(R.attr.showQueueFirstStart, context!!)

        showCaseOnStart =
            (state.isDefaultState && ResourceUtils.resolveBooleanAttr(R.attr.showPlaylistsFirstStart, context!!))

    }

    /**
     * Plays the row at the drop target as a non-click, so no panel prompt follows.
     */
    fun onDragFinished(to: Int, from: Int) {
        playItemAt(to, false)
    }

    /**
     * Clears the header and, when the cover subscription is still active, disposes it. It also
     * ends any action mode and detaches the data observer.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        headerView = null
        if (headerCoversDisposable != null && !headerCoversDisposable!!.isDisposed) {
            headerCoversDisposable?.dispose()
        }
        actionController?.finishActionMode()
        if (adapter != null) (adapter as AudioSelectionAdapter).audioHolder.createItem().deleteObserver(
                dataObserver
        )
        // The shadow visibility is handed back to the activity as null whenever this screen had
        // taken control of it.
        if (topPanelShadowView != null || showCaseOnStart) {
            topPanelShadowView = null
            mainActivity?.setActionBarShadowVisibility(null)
        }
    }

    fun notifyListChanged() {
        (adapter as AudioSelectionAdapter?)?.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()
        AppLogger.warn("fragment: onStart, it was called before? = $wasStarted")

        if (wasStarted) {
            scrollToPlayingItem(false)
        } else {
            wasStarted = true
        }
    }

    /**
     * Plays index 0 with the same choice as playItemAt. Example: when queue item 0 is already this
     * audio under the same state, res is 0 and only changeRefreshCount(0) runs.
     */
    fun playFirstTrack() {
        if (((adapter as AudioSelectionAdapter?)?.count ?: 0) > 0) {
            val a = (adapter as AudioSelectionAdapter).audioList
            val audio = (adapter as AudioSelectionAdapter).getAudio(0)
            val mainActivity = mainActivity
            var res: Int = -1
            when {
                audio.isUnplayable
                        && !AbsAudio.isAvailableFor(audio, false, state) -> ToastHelper.showText(audio.placeholderCover)

                audio == PlayingService.currentAudio
                        && PlayingService.currentState == a.state -> mainActivity!!.sendPlayAction()
                else -> {
                    if (a.state == PlayingService.currentState) res =
                            if (PlayingService.audios.size() > 0 && PlayingService.audios.getItem(0) == audio) 0
                            else PlayingService.audios.positionOf(audio)
                    if (res >= 0) {
                        PlayingService.play = true

                        mainActivity?.changeRefreshCount(res)
                    } else {
                        mainActivity?.changePlaylistGlobally(
                            a,
                            0,
                            continue_ = false,
                            createQueue = true,
                            startService = true
                        )
                    }
                }
            }
        }
    }

    /**
     * Uses identity (===), so it jumps to the playing row only when the adapter holds the very
     * queue object, and resets the row animation before jumping.
     */
    protected fun selectCurrentItemOrNone() {
        val indexToScroll = adjustPosition(PlayingService.indexTrack)
        AppLogger.warn("scroll: setSelectionIfNecessary indexToScroll = $indexToScroll")
        if (adapter != null) {
            val audioSelectionAdapter = (adapter as AudioSelectionAdapter)
            if (audioSelectionAdapter.audioList === PlayingService.audios) {
                audioSelectionAdapter.resetAnimation()
                scrollToPositionSafely(listView!!, indexToScroll)
            }

        }
    }

    /**
     * Back first ends an active action mode; only if none was active does the base class handle
     * it.
     */
    override fun onBackPressed(): Boolean {
        return actionController!!.finishActionMode() || super.onBackPressed()
    }

    /**
     * Top spacers and positions after the last item are ignored. In action mode the header count
     * is subtracted here; for playback playItemAt subtracts headers itself.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long) {
        val adapter = adapter as AudioSelectionAdapter?
        if (adapter != null && !adapter.isTopSpacerPosition(i) && !this.isPositionAfterItems(i)) {
            val requiredPosition = (this.adapter as AudioSelectionAdapter).toDataPosition(i)
            if (actionController!!.isActive()) {
                actionController!!.onItemSelected(view, requiredPosition - (listView as ListView).headerViewsCount)
            } else {
                playItemAt(requiredPosition, true)
            }
        }
    }

    /**
     * Always consumes the long click. Outside action mode it starts one and selects the pressed
     * row; inside it toggles the row.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View, i: Int, l: Long): Boolean {
        val a = adapter as AudioSelectionAdapter?
        if (a != null && a.isTopSpacerPosition(i)) return true
        if (!isPositionInList(i)) {
            return true
        }
        val j = (adapter as AudioSelectionAdapter).toDataPosition(i) - headerCount
        if (actionController!!.isActive()) {
            actionController!!.onItemSelected(view, j)
        } else {
            actionController!!.startActionMode()
            (adapter as AudioSelectionAdapter).startSelection(j, view)
        }
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageReceived(event: MessageEvent) {
        // After a license result the shadow is rechecked, but only once the top panel has been
        // cached.
        if (event.action == "io.landaria.player.action.license_resolved"
                && topPanelShadowView != null
        ) {
            listView?.post { checkActionBarShadowVisibility() }
        }
    }

    fun isPlayingState(): Boolean {
        return state == PlayingService.currentState
    }

    companion object {
        /**
         * Preference key for the first-tap panel prompt; it is written in playItemAt and read in
         * afterViewCreated.
         */
        var wasClickedKey = "wasClicked"
            private set
        /**
         * Row distance beyond which smoothScrollToPositionCompat jumps instead of animating.
         */
        var scrollThreshold = 14
            private set

        /**
         * A new profile is built on each access. Inputs up to 0.75 pass through unchanged;
         * anything above 0.75 is raised to 40000 and then capped to 2.8. Example: 0.5 gives 0.5,
         * and 0.8 gives 2.8.
         */
        private val dragScrollProfile: DragSortListView.DragScrollProfile
            get() = DragSortListView.DragScrollProfile { w, _ ->
                var speed = w
                if (speed > 0.75f) {
                    speed = 40000.0f
                }
                if (speed >= 2.8f) 2.8f else speed
            }

        // Clamps value into [minValue, maxValue)
        fun clampPosition(minValue: Int, maxValue: Int, value: Int): Int {
            // Example with min 0 and max 10: -3 gives 0, 10 gives 9, 5 gives 5. With max 0 any
            // value of 0 or more gives -1.
            if (value < minValue) return minValue
            return if (value >= maxValue) maxValue - 1 else value
        }

        /**
         * Enabling wires the controller as the list's float view manager and touch listener. It
         * turns on sorting with removal off, themes it, and marks the adapter highlighted.
         * Disabling turns dragging off, drops the listener and returns null.
         */
        fun createDragController(
                enabled: Boolean,
                listView: DragSortListView,
                adapter: AudioSelectionAdapter?,
                listener: DragSortListView.DragSortListener,
                handleId: Int
        ): DragSortController? {
            var r: DragSortController? = null


            if (enabled) {
                r = DragSortController(listView, handleId, 0, 0, 0, 0)

                r.setRemoveEnabled(false)

                listView.setDragEnabled(true)
                listView.setFloatViewManager(r)
                listView.setOnTouchListener(r)
                r.setSortEnabled(true)
                applyDragColor(r)

                listView.setDragSortListener(listener)
                listView.setDragScrollProfile(dragScrollProfile)
                adapter?.isHighlighted = true
            } else {
                listView.setDragEnabled(false)
                listView.setDragSortListener(null)
                adapter?.isHighlighted = false
            }
            return r
        }

        /**
         * Uses the theme color at alpha 80 as the dragged row's background.
         */
        fun applyDragColor(controller: DragSortController) {
            controller.setBackgroundColor(ColorUtils.withAlpha(AbsMainActivity.themeColor, 80))
        }

        /**
         * Acts only when pos is outside the visible window; the last visible row counts as outside
         * because of the -1. If the list is longer than childCount + pos - 3, it aims two rows
         * above. Example: 50 rows with 9 children and pos 20 gives 50 > 26, so 18 plus the header
         * count.
         */
        fun scrollToPositionSafely(listView: AbsListView, pos: Int) {
            AppLogger.warn("playback: scroll firstVisiblePosition ${listView.firstVisiblePosition} lastVisiblePosition = ${listView.lastVisiblePosition} pos = $pos")
            if (listView.firstVisiblePosition > pos
                    || listView.lastVisiblePosition - 1 < pos
            ) {
                val count = listView.count

                val position = clampPosition(
                        minValue = 0,
                        maxValue = count,
                        value = if (count > listView.childCount + pos - 3) pos - 2 else pos
                )

                listView.setSelection(position + if (listView is ListView) listView.headerViewsCount else 0)
            }
        }

        /**
         * Targets more than 14 rows beyond either visible edge use the instant, posted jump.
         * Example: first visible 30 and pos 10 is a difference of 20, so it jumps. Closer targets
         * scroll smoothly to the clamped position plus headers.
         */
        fun smoothScrollToPositionCompat(listView: AbsListView, pos: Int) {
            AppLogger.warn("playback: scroll index $pos")
            val topDifferent = listView.firstVisiblePosition - pos
            if (topDifferent > scrollThreshold || pos - listView.lastVisiblePosition > scrollThreshold) {
                listView.post { scrollToPositionSafely(listView, pos) }
            } else {
                listView.smoothScrollToPosition(clampPosition(
                        minValue = 0,
                        maxValue = listView.count,
                        value = pos
                ) + if (listView is ListView) listView.headerViewsCount else 0)
            }
        }

    }

}
