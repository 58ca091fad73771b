package io.landaria.player

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle3.LifecycleTransformer
import io.landaria.player.Activities.BuyActivity
import io.landaria.player.Activities.CoverActivity
import io.landaria.player.Activities.MarketingDialogActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.Datas.CoverImageColor
import io.landaria.player.Datas.CoverImageData
import io.landaria.player.Dialogs.DownloadingDialog
import io.landaria.player.Datas.LyricsEncData
import io.landaria.player.Datas.TagEncData
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.playback.BackPressHandler
import io.landaria.player.Datas.playback.PlaybackListener
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Datas.states.LocalState
import io.landaria.player.Datas.v.BundleBuilder
import io.landaria.player.Datas.v.ErrorResult
import io.landaria.player.Fragments.AbsListFragment
import io.landaria.player.Fragments.PlaybackFragment
import io.landaria.player.Fragments.QueueFragment
import io.landaria.player.Fragments.local.LocalFolderFragment
import io.landaria.player.Fragments.local.TracksLocalFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.LicenseChecker
import io.landaria.player.Helpers.MarketingDialogManager
import io.landaria.player.Helpers.MultipleBroadcastReceiver
import io.landaria.player.Helpers.ad.AdController
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.Helpers.SearchController
import io.landaria.player.Helpers.AbsPlaylistCreator
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.playlistDB
import io.landaria.player.Services.PlayingService
import io.landaria.player.Services.DownloadingService
import io.landaria.player.Services.MediaStoreObserver
import io.landaria.player.Services.HeadsetMiniService
import io.landaria.player.Helpers.CheckMediaChangeWorker
import io.landaria.player.Tasks.AudioTags
import io.landaria.player.Tasks.NativeScanListener
import io.landaria.player.Utils.FileUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.io
import io.landaria.player.Views.SlidingPanel
import io.landaria.player.plugin.DataSource
import io.landaria.player.vk.api.GeniusWebViewController
import io.landaria.player.vk.fragments.AbsHostFragment
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.AsyncSubject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

/**
 * The launcher: the drawer, the list screens of the plugins, the toolbar search and the playback
 * panel. The companion flags follow its lifecycle, so services can tell whether the UI is there.
 */
class MainActivity : CoverActivity() {

    /**
     * A screen with tabs that moves its tab strip with the toolbar. The activity hands it a
     * callback through which its lists report their scrolling (id, isDown, offset, isUserTouch).
     */
    interface ActionBarScrollListener {
        fun onContentScrolled(scrollThreshold: Int, actionBarOffset: Int, actionBarHeight: Int, offset: Int, isUserTouch: Boolean)
        fun setScrollCallback(obtainScroll: (Int, Boolean, Int?, Boolean) -> Unit)
    }

    /**
     * Set by the playback panel's fragment while it is attached.
     */
    var playbackFragment: PlaybackFragment? = null

    /**
     * The now-playing panel (PlaybackFragment) over the list screens; the queue panel
     * (QueueFragment) slides up inside it.
     */
    lateinit var playbackPanel: SlidingPanel
        private set

    lateinit var queuePanel: SlidingPanel
        private set

    val queueFragment: QueueFragment?
        get() = supportFragmentManager.findFragmentById(R.id.queuePanel) as? QueueFragment

    /**
     * The queue the queue panel observes (attachAudioObservers).
     */
    private var observedAudios: AbsAudios<*>? = null

    /**
     * A playlist saved from the queue becomes the queue's state (PlaylistStateSelectedCallback).
     */
    private val playlistCallbackProvider = PlaylistCallbackProvider(this)

    /**
     * Checks the marketing dialogs on a fresh start; one that waits for a menu selection is shown
     * by MenuFragment.openItem.
     */
    var marketingDialogManager: MarketingDialogManager? = null
        private set

    var toolbarHelper: SearchController? = null
        private set

    /**
     * Asked when the drawer swipe comes back; a screen returns false to keep it off (tabs past the
     * first one).
     */
    var resumeCondition: (() -> Boolean)? = null

    private var pendingAction: (() -> Boolean)? = null

    var topOffsetAnimator: ValueAnimator? = null
        private set

    /** The hidden genius.com page that lyrics searches run on. */
    val geniusWebView by lazy { GeniusWebViewController() }

    /**
     * Completes once the remote configuration has been fetched (or failed to).
     */
    val licenseReadySubject: AsyncSubject<Unit> = AsyncSubject.create()

    /**
     * Play billing for the start-up licence check (LicenseInAppCallback); stopped in onDestroy.
     */
    lateinit var purchaseHelper: GooglePlayPurchaseChecker
        private set

    var playbackListener: PlaybackListener? = null
        private set
    private val mediaStoreObserver by lazy { MediaStoreObserver(handler) }
    private var backPressHandler: BackPressHandler? = null
    private val backPressConditions = ArrayList<() -> Boolean>()
    private var isPopping = false
    private var lastToolbarClick = 0L

    /**
     * The start-up hint is pending until it has been shown once.
     */
    val isFirstLaunch: Boolean
        get() = !App.preferences.getBoolean(showCaseKey, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fragments are restored inside super.onCreate and read this flag there.
        restoreScrollPosition = savedInstanceState != null
        super.onCreate(savedInstanceState)
        isAlive = true
        if (savedInstanceState == null) {
            // A session of the program starts; ads are shown from the remote-config session on.
            App.preferences.edit().putInt("session_num", App.preferences.getInt("session_num", 0) + 1).apply()
            showFragment(App.pluginController.getFragmentForPlugin(AbsState.loadPluginId()).fragment, false, false, true)
            supportFragmentManager.beginTransaction()
                    .add(R.id.playbackContainer, PlaybackFragment())
                    .add(R.id.queuePanel, QueueFragment())
                    .commit()
            handleIntent(intent)
        } else {
            // A playlist dialog of saveQueueAsPlaylist may have outlived the old activity.
            AbsPlaylistCreator.observe(this, playlistCallbackProvider())
        }
    }

    override fun initViews() {
        // A double tap on the toolbar is offered to the screens, e.g. to scroll a list to the top.
        toolbar?.setOnClickListener {
            val now = System.currentTimeMillis()
            if (now - lastToolbarClick < 300) backPressConditions.any { it() }
            lastToolbarClick = now
        }
        initPanels()
    }

    /**
     * Collapsed, the now-playing panel shows its title strip under the list screens and the queue
     * panel its save row under the transport buttons; opening either shows its hints once.
     */
    private fun initPanels() {
        playbackPanel = findViewById<View>(R.id.playbackPanel) as SlidingPanel
        queuePanel = findViewById<View>(R.id.queuePanel) as SlidingPanel
        playbackPanel.visibility = View.VISIBLE
        playbackPanel.peekHeight = resources.getDimensionPixelSize(R.dimen.playback_panel_peek)
        // QueueFragment pads its top by the status bar offset.
        queuePanel.peekHeight = resources.getDimensionPixelSize(R.dimen.queue_panel_peek) + translucentTopOffset
        ViewUtils.setMargins(contentContainer, bottom = playbackPanel.peekHeight)
        ViewUtils.setMargins(findViewById(R.id.playbackContainer), bottom = queuePanel.peekHeight)
        playbackPanel.onExpandedChanged = { expanded ->
            // The drawer's swipe stays off while the panel covers the screen.
            if (expanded) {
                slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_NONE
                showShowCaseOnce(ShowCaseDialog.ShowCaseMode.Playback)
            } else {
                resumeSlidingMenu()
            }
        }
        queuePanel.onExpandedChanged = { expanded ->
            // An open queue takes the drags itself; its list is only kept while it is open.
            playbackPanel.isTouchEnabled = !expanded
            queueFragment?.takeUnless { it.isUnavailable }?.let {
                it.setScrollListenerEnabled(expanded)
                if (expanded) it.initListView()
            }
            if (expanded) showShowCaseOnce(ShowCaseDialog.ShowCaseMode.Queue)
        }
    }

    private fun showShowCaseOnce(mode: ShowCaseDialog.ShowCaseMode) {
        val key = "showcase_${mode.name.lowercase()}"
        if (App.preferences.getBoolean(key, true)) {
            App.preferences.edit().putBoolean(key, false).apply()
            showShowCase(mode)
        }
    }

    /**
     * After the queue list was laid out again, the queue panel goes back to its place.
     */
    fun resetQueuePanel() = queuePanel.reset()

    override fun initActivity(savedInstanceState: Bundle?) {
        super.initActivity(savedInstanceState)
        handler.post(InitViewsTask(this))
        // The licence is resolved once the remote configuration is in.
        purchaseHelper = GooglePlayPurchaseChecker.create(this)
        licenseReadySubject.subscribe { MainPackageLicenseChecker(this).check() }
        val configAction = UpdateFirebaseConfigAction(this)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
                .addOnCompleteListener(FirebaseConfigSuccessListener(configAction))
                .addOnFailureListener(FirebaseConfigFailureListener(configAction))
        // On a fresh start the marketing dialogs are checked; without one the start-up hints show.
        if (savedInstanceState == null) marketingDialogManager = MarketingDialogManager(this).apply { checkDialogRequest(false) }
        // The new-music watcher: WorkManager's periodic check (it needs the storage permission) and,
        // while the screen lives, MediaStore's observer.
        if (hasWritePermission()) CheckMediaChangeWorker.enqueueMediaCheck(this)
        contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaStoreObserver)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        when (intent?.action) {
            "io.landaria.player.action.menu_item" -> menuFragment.openItem(intent.getIntExtra("itemId", 0), false)
            // The notification of a downloaded track (DownloadingService)
            "io.landaria.player.action.play_saved" -> intent.getParcelableExtra<AbsAudio>("track")?.let { playSavedAudio(it) }
            // The notification of tracks new in the library (CheckMediaChangeWorker)
            "io.landaria.player.action.play_recently_added" -> playRecentlyAdded()
            // The progress notification of the downloads (DownloadingService)
            DownloadingService.viewAction -> DownloadingDialog().showIfNotShown(supportFragmentManager, "DownloadingDialog")
        }
    }

    override fun onStart() {
        super.onStart()
        isActivityStarted = true
        HeadsetMiniService.startIfEnabled(this)
        attachAudioObservers()
    }

    override fun onResume() {
        super.onResume()
        isVisible = true
    }

    override fun onPause() {
        isVisible = false
        super.onPause()
    }

    override fun onStop() {
        isActivityStarted = false
        detachObservers()
        super.onStop()
    }

    override fun onDestroy() {
        isAlive = false
        topOffsetAnimator?.cancel()
        if (::purchaseHelper.isInitialized) purchaseHelper.destroy()
        contentResolver.unregisterContentObserver(mediaStoreObserver)
        super.onDestroy()
    }

    /**
     * The screen's own handler goes first (search field, locked screens); popping the back stack
     * while it runs is flagged for runIfNotPopping.
     */
    override fun onBackPressed() {
        // An open panel closes first, the queue before the now-playing one.
        if (!slidingMenu.isMenuShowing && playbackPanel.isExpanded) {
            if (queuePanel.isExpanded) queuePanel.collapse() else playbackPanel.collapse()
            return
        }
        if (!slidingMenu.isMenuShowing && backPressHandler?.onBackPressed() == true) return
        isPopping = true
        try {
            super.onBackPressed()
        } finally {
            isPopping = false
        }
    }

    override fun onLicenseResolved(resolvedLicense: ResolvedLicense) {
        super.onLicenseResolved(resolvedLicense)
        playbackListener?.onLicenseResolved(resolvedLicense)
        // Ads start only once the licence is known to be locked (no ad is asked for otherwise).
        if (resolvedLicense == ResolvedLicense.Locked) initAdController()
        // The ads may have come or gone; a screen with tabs lays out its own margins.
        if (pendingAction?.invoke() != true) refreshBannerMargin()
    }

    override fun isWithTabs() = supportFragmentManager.findFragmentById(R.id.frgmCont_Main) is AbsHostFragment

    /**
     * Replaces the list screen. With clearBackStack the screens opened on top of the old one go
     * too.
     */
    fun showFragment(fragment: Fragment, addToBackStack: Boolean, animate: Boolean, clearBackStack: Boolean) {
        val fragmentManager = supportFragmentManager
        if (clearBackStack) fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        val transaction = fragmentManager.beginTransaction()
        if (animate) transaction.setCustomAnimations(R.anim.enter_fade, R.anim.exit_fade, R.anim.enter_fade, R.anim.exit_fade)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.replace(R.id.frgmCont_Main, fragment).commitAllowingStateLoss()
        showContent()
    }

    fun addFragmentWithAnimation(fragment: Fragment) = showFragment(fragment, true, true, false)

    /**
     * Makes audios the playing queue with index as its current track; an empty list changes
     * nothing.
     * continue_: when the track at index is the one playing already, it goes on rather than
     * starting over.
     * createQueue: true for a list the user picked: its state becomes the playing state that the
     * next start restores and, with shuffle on, it is played shuffled with the chosen track first;
     * false for a passing list (search results), null for a queue just restored from that state.
     * startService: the track starts now, offset seconds in; otherwise the service only takes the
     * queue.
     */
    fun changePlaylistGlobally(audios: AbsAudios<*>, index: Int, continue_: Boolean, createQueue: Boolean?,
                               startService: Boolean, offset: Int = 0) {
        if (audios.size() == 0) return
        val goesOn = continue_ && !PlayingService.isStopped && PlayingService.currentAudio == audios.getItemOrNull(index)
        var queue = audios
        var position = index
        if (createQueue == true) {
            if (PlayingService.isShuffle && queue !== PlayingService.audios) {
                val order = ArrayList((0 until queue.size()).shuffled(PlayingService.random))
                order.remove(index)
                order.add(0, index)
                queue = queue.shuffle(order, false)
                position = 0
                queue.state.saveQueue(queue, queue.state.queueModified or 1)
            }
            queue.state.saveState(true)
        }
        detachObservers()
        if (PlayingService.isRunning) {
            PlayingService.instance.setQueue(queue, position)
        } else {
            PlayingService.audios = queue
            PlayingService.indexTrack = position
        }
        attachAudioObservers()
        if (startService && !goesOn) loadTrack(position, offset)
        queueFragment?.reload(true, false, true)
        selectMenuItemByState(queue.state)
        EventBus.getDefault().post(BundleBuilder("io.landaria.player.action.PlaylistChanged"))
    }

    /**
     * Plays position of the queue: a row of the queue panel, or a list row the queue holds.
     */
    fun changeRefreshCount(position: Int) = loadTrack(position, 0)

    private fun loadTrack(position: Int, seconds: Int) {
        PlayingService.play = true
        startService(Intent(this, PlayingService::class.java).setAction("io.landaria.player.action.load")
                .putExtra("index_track", position).putExtra("Landaria.CurTime", seconds))
    }

    /**
     * Runs action on the playing queue and keeps the result as its state's edited queue (bit 2
     * of queueModified); the queue panel hears of it as the queue's observer.
     */
    fun actionThatCanChangeQueue(action: (AbsAudios<*>) -> Unit) {
        val audios = PlayingService.audios
        action(audios)
        audios.state.saveQueue(audios, audios.state.queueModified or 2)
    }

    /**
     * Puts the tracks right after the playing one in the queue (track actions "play next").
     */
    fun playNext(tracks: List<AbsAudio>) = actionThatCanChangeQueue(PlayNextAction(tracks))

    /**
     * Puts the tracks at the end of the queue (track actions "play later").
     */
    fun playLater(tracks: List<AbsAudio>) = actionThatCanChangeQueue(PlayLaterAction(tracks))

    /**
     * The queue panel (QueueFragment) observes the playing queue, also after it was replaced.
     */
    fun attachAudioObservers() {
        detachObservers()
        val fragment = queueFragment ?: return
        observedAudios = PlayingService.audios.also { it.addObserver(fragment) }
    }

    fun detachObservers() {
        queueFragment?.let { observedAudios?.deleteObserver(it) }
        observedAudios = null
    }

    override fun onTrackChanged() {
        super.onTrackChanged()
        // The service may have taken another queue (a restored or the next list).
        if (observedAudios != null && observedAudios !== PlayingService.audios) attachAudioObservers()
    }

    /**
     * Offers to save the queue as a local or VK playlist (by its first track); the new playlist
     * then becomes the queue's state.
     */
    fun saveQueueAsPlaylist() {
        AbsPlaylistCreator.show(supportFragmentManager, PlayingService.audios.items)
        AbsPlaylistCreator.observe(this, playlistCallbackProvider())
    }

    /**
     * The queue was saved as a playlist: once its new state is in place (the caller sets it right
     * after), the queue's save row shows the playlist and the drawer marks it.
     */
    fun onPlaylistUpdated() {
        handler.post {
            queueFragment?.takeUnless { it.isUnavailable }?.updateSaveButton()
            selectMenuItemByState(PlayingService.currentState)
        }
    }

    /**
     * Plays track: where the queue holds it, there; otherwise with the other tracks of its folder,
     * whose list opens (a downloaded track's notification, "play" in a local list).
     */
    fun playSavedAudio(track: AbsAudio) {
        val position = PlayingService.audios.positionOf(track)
        if (position >= 0) {
            changeRefreshCount(position)
            return
        }
        val folder = FileUtils.getParentPath(track.path) ?: return
        val state = LocalState(DataSource.ItemType.FOLDER, File(folder).name, path = folder)
        playLocalList(state, LocalFolderFragment().setState(state)) { tracks ->
            tracks.addAll(LocalFolderFragment.loadTracksInFolder(folder, ""))
            tracks.indexOfFirst { it.path == track.path }
        }
    }

    /**
     * Plays the recently added tracks (playlist 1, which MediaScanner fills) and opens their list;
     * a track of them that is playing already goes on.
     */
    private fun playRecentlyAdded() {
        val state = LocalState(DataSource.ItemType.PLAYLIST, getString(R.string.recently_added), path = "1", addValue = 0)
        playLocalList(state, TracksLocalFragment().setState(state)) { tracks ->
            tracks.addAll(playlistDB().getPlaylist(1L))
            tracks.indexOfFirst { it == PlayingService.currentAudio }
        }
    }

    /**
     * Loads the tracks of state off the main thread (load fills them and returns the position to
     * play, -1 for the first), then plays them and opens fragment.
     */
    private fun playLocalList(state: LocalState, fragment: Fragment, load: (ArrayList<LocalAudio>) -> Int) {
        val tracks = Ref.ObjectRef<ArrayList<LocalAudio>>().apply { element = ArrayList() }
        val index = Ref.IntRef()
        val found = Ref.BooleanRef()
        val action = ChangeFragmentActionCallback(this, state, tracks, index, found, fragment)
        Completable.fromAction {
            index.element = load(tracks.element)
            found.element = index.element >= 0
            if (!found.element) index.element = 0
        }.io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(ChangeFragmentRunner(action)::run, AppLogger::logException)
    }

    /**
     * A track's cached file was deleted: the shown lists (the screen and its tab pages) redraw
     * their rows, so the cache marks follow.
     */
    fun refreshCacheState() {
        val content = supportFragmentManager.findFragmentById(R.id.frgmCont_Main) ?: return
        (content.childFragmentManager.fragments + content).forEach {
            (it as? AbsListFragment<*, *, *>)?.adapter?.notifyDataSetChanged()
        }
    }

    fun selectMenuItemByState(state: AbsState<*>, queueShuffle: Boolean = false) = menuFragment.selectMenuItemByState(state, queueShuffle)

    fun runIfNotPopping(block: () -> Unit) {
        if (!isPopping) block()
    }

    fun setPlaybackListener(listener: PlaybackListener?) {
        playbackListener = listener
    }

    /**
     * A library scan ended: the shown list loads again with what it found.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onScanResult(result: ErrorResult) {
        playbackListener?.onNeedToRefresh(false, false, null, null)
    }

    fun setBackPressHandler(handler: BackPressHandler?) {
        backPressHandler = handler
    }

    fun addBackPressCondition(condition: () -> Boolean) {
        backPressConditions.add(condition)
    }

    fun removeBackPressCondition(condition: () -> Boolean) {
        backPressConditions.remove(condition)
    }

    fun setPendingAction(action: (() -> Boolean)?) {
        pendingAction = action
    }

    /**
     * Gives the drawer its full-screen swipe back, unless the current screen holds it.
     */
    fun resumeSlidingMenu() {
        slidingMenu.touchModeAbove = if (!playbackPanel.isExpanded && resumeCondition?.invoke() != false) SlidingMenu.TOUCHMODE_FULLSCREEN else SlidingMenu.TOUCHMODE_NONE
    }

    /**
     * The lists of the screen report each scroll step (its direction and distance); the toolbar
     * moves along by that distance, or slides fully out or in when the distance is unknown (a jump
     * or a tap), and the screen hears the new offset.
     */
    fun setActionBarScrollListener(listener: ActionBarScrollListener) {
        val sender = ActionBarScrollFunction(listener)
        listener.setScrollCallback { id, isDown, offset, _ ->
            val updater = TopContentOffsetUpdater(this, sender, id)
            topOffsetAnimator?.cancel()
            if (offset != null) {
                updater.updateTopOffset((topOffset + if (isDown) offset else -offset).coerceIn(0, actionBarSize))
            } else {
                topOffsetAnimator = TopContentOffsetAnimatorFactory(updater)(topOffset, if (isDown) actionBarSize else 0).apply { start() }
            }
        }
    }

    /**
     * A new screen starts with the whole toolbar shown.
     */
    fun invalidateToolbar() {
        topOffsetAnimator?.cancel()
        refreshActionBarMarginToContent(0, true)
    }

    fun showToolbarSearch(filter: String?) {
        val helper = toolbarHelper ?: SearchController(toolbar!!, this).also { toolbarHelper = it }
        helper.setText(filter)
    }

    fun hideToolbarSearch() {
        toolbarHelper?.detach()
        toolbarHelper = null
    }

    fun closeToolbarSearch() {
        toolbarHelper?.hideKeyboard()
        hideToolbarSearch()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (toolbarHelper?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
            // VKSdk.login starts from the activity, so the VK login result reaches the menu only from here.
            menuFragment.onActivityResult(requestCode, resultCode, data)
        }
        // The purchase button of a marketing dialog opens the buy screen.
        if (data?.getBooleanExtra(MarketingDialogActivity.openPurchaseKey, false) == true) {
            startActivity(Intent(this, BuyActivity::class.java).putExtra("source", "marketing_dialog"))
        }
    }

    /**
     * Runs factory with the ad controller once the remote configuration is in; emits nothing when
     * there are no ads (no controller).
     */
    fun <T> createAdBanner(factory: (AdController) -> T): Observable<T> =
            licenseReadySubject.filter { adController != null }.map { factory(adController!!) }

    /**
     * The start-up licence: a saved activation code (promo), else the key app's answer (a package
     * signed with the vendor's certificate, asked through LicenseChecker), else the Play purchases
     * (LicenseInAppCallback). Every failed step passes its message on; the last one locks.
     */
    class MainPackageLicenseChecker(val activity: MainActivity) : LicenseChecker.LicenseCallback {
        private val licenseChecker = LicenseChecker(keyPackage, this)
        private val receiver = MultipleBroadcastReceiver().apply {
            addReceiver({ licenseChecker.handleLicenseResponse(it) }, *LicenseChecker.receiverActions())
        }

        fun check() {
            if ("ok" == securePreferences().getString("promo")) {
                activity.onLicenseResolved(ResolvedLicense.Unlocked)
            } else if (isSignatureValid(keyPackage, keySignature)) {
                activity.registerReceiver(receiver, receiver.filter)
                licenseChecker.checkLicense()
            } else {
                checkPurchases(null)
            }
        }

        override fun onLicenseError(code: Int) = onLicenseErrorMessage(code, null)

        /**
         * TYPE_B is the key app's licensed answer; any other code falls back to Play.
         */
        override fun onLicenseErrorMessage(code: Int, message: String?) {
            activity.unregisterReceiver(receiver)
            if (code == LicenseChecker.TYPE_B) activity.onLicenseResolved(ResolvedLicense.Unlocked)
            else checkPurchases(message)
        }

        fun checkPurchases(previousError: String?) {
            activity.purchaseHelper.queryProducts(listOf(GooglePlayPurchaseChecker.PREMIUM, GooglePlayPurchaseChecker.ALL_INCLUSIVE))
                    .subscribe(LicenseInAppCallback(this, previousError))
        }

        companion object {
            const val keyPackage = "ru.landaria.player"
            const val keySignature = "EC8BF53C0FA457FA6C608804CF6439C75DD70336"
        }
    }

    /**
     * True when the list has more rows than it shows, so scrolling can hide the toolbar.
     */
    fun canListScrollDown(listView: AbsListView, adapter: Any?): Boolean {
        return adapter != null && (listView.canScrollVertically(1) || listView.canScrollVertically(-1))
    }

    /**
     * A spinner for a list that waits for data; its drawable is returned to be tinted.
     */
    fun createWaitIndicator(container: ViewGroup?): Pair<View, Drawable> {
        val progressBar = ProgressBar(this)
        progressBar.isIndeterminate = true
        return Pair(progressBar, progressBar.indeterminateDrawable)
    }

    fun sendPlayAction() = sendPlayingServiceAction("io.landaria.player.action.play")

    fun resetTheme() {
        App.instance.resetToDefaultTheme()
        recreate()
    }

    fun handler() = handler

    fun isActivityPaused() = !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    fun isActivityStopped() = !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    fun isActivityResumed() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)

    fun <T> bindUntilEvent(event: Lifecycle.Event): LifecycleTransformer<T> =
        AndroidLifecycle.createLifecycleProvider(this).bindUntilEvent(event)

    companion object {
        const val showCaseKey = "showcase_start_up_list"

        var isAlive = false
            private set
        var isActivityStarted = false
            private set
        var isVisible = false
            private set

        private var restoreScrollPosition = false

        /**
         * Background work that needs the UI (cover tag writing) stops once the activity is gone.
         */
        fun isActive() = isAlive

        /**
         * True while a recreated activity brings its screens back; they restore their own scroll
         * position then.
         */
        fun shouldRestoreScrollPosition() = restoreScrollPosition

        fun daysToMillis(days: Int) = TimeUnit.DAYS.toMillis(days.toLong())

        /** The player has a licence, or a Play purchase that gives one. */
        val isPremium get() = App.instance.hasPremium()

        /**
         * The key of the scripts the VK pages run (vk/api/WebViewUtils.decryptString). It is a
         * setting that nothing here fills, so it is empty and loading those scripts fails.
         */
        fun cipherKey(): String = App.preferences.getString("script_key", "")!!

        // Folder scan and file tags, done by Tasks.AudioTags (jaudiotagger)
        fun scanFolders(paths: Array<String>, listener: NativeScanListener, lesssec: Boolean, extensions: Array<String>,
                        skipSeconds: Int, excluded: Array<String>, withHidden: Boolean, recursive: Boolean) =
            AudioTags.scanFolders(paths, listener, lesssec, extensions, skipSeconds, excluded, withHidden, recursive)

        fun rescanFolders(paths: Array<String>, listener: NativeScanListener, lesssec: Boolean, extensions: Array<String>,
                          skipSeconds: Int, excluded: Array<String>, withHidden: Boolean, recursive: Boolean) =
            AudioTags.rescanFolders(paths, listener, lesssec, extensions, skipSeconds, excluded, withHidden, recursive)

        fun getAudioInfo(path: String) = AudioTags.getAudioInfo(path)

        fun readTags(path: String, data: TagEncData, includeArt: Boolean) = AudioTags.readTags(path, data, includeArt)

        fun fillCoverImageData(path: String, data: CoverImageData) = AudioTags.fillCoverImageData(path, data)

        fun fillLyricsData(path: String, data: LyricsEncData) = AudioTags.fillLyricsData(path, data)

        fun readYearAndTrack(path: String) = AudioTags.readYearAndTrack(path)

        /**
         * The colour of most of bitmap's pixels, the first of its cover palette (ColorUtils tints
         * the cover colour from it); 0 when no pixel is opaque.
         */
        fun extractDominantColor(bitmap: Bitmap) = CoverImageColor.fromBitmap(bitmap)?.colors?.get(0) ?: 0

        fun hashOf(data: ByteArray) = AudioTags.hashOf(data)

        fun checkNoMediaFile(content: String, file: File) = AudioTags.checkNoMediaFile(content, file)

        fun isPlaylistFile(path: String) = AudioTags.isPlaylistFile(path)

        fun writeTags(path: String, lyrics: String) = AudioTags.writeTags(path, lyrics)

        fun writeTags(path: String, title: String?, artist: String?, album: String?, genre: String?, comment: String?,
                      year: Int, track: Int) = AudioTags.writeTags(path, title, artist, album, genre, comment, year, track)

        fun writeTagCover(path: String, image: ByteArray) = AudioTags.writeTagCover(path, image)

        fun writeTitleArtistAlbum(path: String, title: String?, artist: String?, album: String?, sourceId: String?) =
            AudioTags.writeTitleArtistAlbum(path, title, artist, album, sourceId)
    }
}
