/*
 * Shows the app's ads: a list banner in the activity's list container, a playback banner in the
 * playback fragment's ad container, an interstitial, and extra banners requested through
 * loadAdView, for example by DialogAdBanner. start leads to initAllAds, which reads modes and a
 * network list from Firebase Remote Config, picks one network, then creates the controllers. Their
 * load callbacks replace the view on screen with the loaded ad view. On failure they retry,
 * usually with the other network, and fall back to the controller's default view. Requested
 * banners are tracked by request id and lifecycle owner, so destroying an owner releases only its
 * own controllers. The activity's lifecycle pauses, resumes and destroys the main ones.
 */
package io.landaria.player.Helpers.ad

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.GenericLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.moshi.Types
import io.landaria.player.AbsMainActivity
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.MainActivity
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.printDebug
import io.landaria.player.Utils.reportOrPrint

/**
 * Observes the host activity's lifecycle through onStateChanged, which pauses, resumes and
 * destroys the list banner and all other main controllers with the activity.
 */
class AdController(private val activity: AbsMainActivity): GenericLifecycleObserver {
    /**
     * Banner for a dialog's container that loads only on the first showBanner call and adds its ad
     * view only while the container is still empty.
     */
    inner class DialogAdBanner(
            val dialogAdContainer: ViewGroup,
            private val onBannerReady: ((DialogAdBanner, AbsBannerController) -> Unit)? = null,
            onBannerCreated: ((DialogAdBanner) -> Unit)? = null,
            private val bannerMode: Int = 2,
            private val lifecycleOwner: LifecycleOwner? = null,
            val onAdLoaded: ((AbsBannerController) -> Unit)? = null,
            private val adUnitId: String? = null) {

        /**
         * Guards initAdBanner so repeated showBanner calls before a load finishes do not start a
         * second request.
         */
        private var initialized = false
        private var bannerController: AbsBannerController? = null
        private var loaded = false
        /**
         * Set by showBanner; an ad that finishes loading later makes the container visible only if
         * the banner was already asked to show.
         */
        private var shown = false

        private fun initAdBanner() {
            if (!initialized) {
                initialized = true
                // The returned controller is null when loadAdView queues the request because no
                // network is chosen yet; the load callback then supplies it.
                bannerController = loadAdView(lifecycleOwner, bannerMode, adUnitId) {
                    adView, adController ->
                    loaded = true
                    onAdLoaded?.invoke(adController)
                    // Only the first loaded ad view is added; later callbacks into a filled
                    // container still mark the banner loaded and report through onAdLoaded.
                    if(dialogAdContainer.childCount == 0) {
                        bannerController = adController
                        dialogAdContainer.addView(adView)
                        if(shown) dialogAdContainer.visibility = View.VISIBLE
                    }
                }
            }
        }

        fun destroyBanner() {
            bannerController?.destroy()
        }

        /**
         * The first call starts the load; later calls just reveal the container once loaded.
         * onBannerReady runs only while a controller exists, so a queued request gets no ready
         * callback from this call.
         */
        fun showBanner() {
            AppLogger.debug("ads: showBanner $shown, $onBannerReady")
            if(loaded) {
                dialogAdContainer.visibility = View.VISIBLE
            } else {
                initAdBanner()
            }
            shown = true
            bannerController?.let { onBannerReady?.invoke(this, it) }
        }
    }

    /**
     * Requests waiting for an ad network, each holding the request id, the callback that receives
     * the loaded view, and the ad mode to create the controller with.
     */
    private val pendingRequests = mutableListOf<Triple<Int, (View, AbsBannerController) -> Unit, Int>>()

    private var listBannerController: AbsBannerController? = null
    private var playbackBannerController: AbsBannerController? = null

    private var listAdView: View? = null
    private var playbackAdView: View? = null

    private var retryListCount: Int = 0
    private var retryPlaybackCount: Int = 0

    private var playbackAdmobNative = false

    /**
     * Owners that loadLifecycleObserver is registered on, kept so destroy can unregister it from
     * each; created on the first loadAdView call.
     */
    private var lifecycleObservers: MutableList<LifecycleOwner>? = null

    /**
     * Controllers of requested banners whose ad has loaded; they follow the pause and resume
     * events of every registered owner.
     */
    private val loadedControllers = mutableListOf<AbsBannerController>()
    /**
     * Controllers still loading, keyed by request id; a controller leaves this map on its first
     * success or failure callback.
     */
    private val pendingBannerControllers = mutableMapOf<Int, AbsBannerController>()
    private val requestOwners = mutableMapOf<Int, LifecycleOwner>()
    /**
     * Links each requested controller to the owner whose ON_DESTROY releases it.
     */
    private val controllerOwners = mutableMapOf<AbsBannerController, LifecycleOwner>()

    private var requestIdCounter = 0

    /**
     * True in list mode 5; then a list view already on screen is kept instead of being swapped for
     * a newly loaded one.
     */
    private var listDefaultAdViewEquals = false

    fun setListAdView(listAdView: View?) {
        this.listAdView = listAdView
    }

    /**
     * With a callback, registers one new request and returns its controller, or null if queued.
     * Without a callback, replays every queued request and returns the controller of the last one
     * that now starts. The owner is registered with loadLifecycleObserver at most once.
     */
    fun loadAdView(lifecycleOwner: LifecycleOwner?, mode: Int, adUnitId: String?, adLoadedCallback: ((View, AbsBannerController) -> Unit)?): AbsBannerController? {

        if(lifecycleObservers == null) lifecycleObservers = mutableListOf()

        if(lifecycleOwner != null && !lifecycleObservers!!.contains(lifecycleOwner)) {
            lifecycleObservers!!.add(lifecycleOwner)
            lifecycleOwner.lifecycle.addObserver(loadLifecycleObserver)
        }
        var result: AbsBannerController? = null

        // Creates a banner for the request, or queues the request while no ad network is chosen yet
        fun requestAd(requestId: Int, showAdView: (View, AbsBannerController) -> Unit, adMode: Int = 1): Boolean {
            // No ad network is chosen yet, so the request waits. A replayed id already in the
            // queue is not added a second time.
            if (listBannerController == null && getAdNetwork().isNullOrEmpty()) {
                if (pendingRequests.none { it.first == requestId }) {
                    pendingRequests.add(Triple(requestId, showAdView, adMode))
                }
                return false
            }
            // The failure callback drops and destroys the controller. The success callback moves
            // it to loadedControllers and hands its view to the caller, so each controller reaches
            // at most one of the two lists.
            val bannerCont = createBannerController(adMode, {
                pendingBannerControllers.remove(requestId)?.let {
                    controllerOwners.remove(it)
                    it.destroy()
                }
            }, {
                pendingBannerControllers.remove(requestId)?.let {
                    loadedControllers.add(it)
                    showAdView(it.getAdView()!!, it)
                }
            }, adUnitId)
            pendingBannerControllers[requestId] = bannerCont
            requestOwners[requestId]?.let { controllerOwners[bannerCont] = it }
            result = bannerCont
            // The ad loads only after initialization emits successfully; an initialization error
            // is only printed and the controller stays in pendingBannerControllers.
            bannerCont.initialize(adMode)
                    .subscribe({bannerCont.loadAd()}, { it.printDebug() })
            return true
        }

        // Each call takes a new id, even a replay call that creates no request of its own.
        val requestId = requestIdCounter++

        if(adLoadedCallback != null) {
            if (lifecycleOwner != null) requestOwners[requestId] = lifecycleOwner
            requestAd(requestId, adLoadedCallback, mode)
        } else {
            val loadedIds = ArrayList<Int>()
            // The loop reads by index and removes started requests only afterwards, so the queue
            // is not changed while it is walked; queued ids that still fail to start stay queued.
            for (i in 0 until pendingRequests.size) {
                val request = pendingRequests[i]
                // Replayed requests use the adMode stored as the third element of the Triple.
                if (requestAd(request.first, request.second, request.third)) loadedIds.add(request.first)
            }
            loadedIds.forEach { id ->
                pendingRequests.removeAll { it.first == id }
            }
        }

        return result
    }

    /**
     * One shared observer for all registered owners. Pause and resume reach all loaded requested
     * controllers, whichever owner sent the event.
     */
    private val loadLifecycleObserver by lazy {
        GenericLifecycleObserver { owner, event ->
            when(event) {
                Lifecycle.Event.ON_RESUME -> loadedControllers.forEach { it.resume()}
                Lifecycle.Event.ON_PAUSE -> loadedControllers.forEach { it.pause()}
                // ON_DESTROY of a registered owner destroys only the controllers requested for it.
                Lifecycle.Event.ON_DESTROY -> {
                    destroyControllersOf(owner)
                }
                else -> {}
            }
        }
    }

    /**
     * Read from remote config on first access and then fixed for this instance; compared in
     * milliseconds against System.currentTimeMillis.
     */
    val interstitialTimeout: Long by lazy {
        FirebaseRemoteConfig.getInstance().getLong("ads_fullscreen_min_interval")
    }

    /**
     * Any non-native list controller follows the current network. For example, mode 2 with list
     * mode 5 gives a native controller, while mode 1 with list mode 5 gives a banner for the
     * network. Unknown networks fall to the AdMob banner, and mode 1 AdMob banners use the feed
     * unit id.
     */
    private fun createBannerController(mode: Int, failedCallback: (Any?) -> Unit, successCallback: (Int) -> Unit, adUnitId: String?): AbsBannerController {
        return if(mode == 1 || adBannerListMode != 5) {
            when (getAdNetwork()) {
                "facebook" -> FacebookBannerController(activity, getFacebookPlacementId(adBannerListMode), failedCallback, successCallback)
                "mopub1" -> MoPubBannerController(activity, ResourceUtils.getStringById(R.string.mopub_banner_ad_unit_id), failedCallback, successCallback)
                else -> AdMobBannerController(activity,
                        if(mode == 1) ResourceUtils.getStringById(R.string.admob_feed_ad_unit_id) else adUnitId ?: getBannerUnitId(adBannerListMode),
                        failedCallback, successCallback)
            }
        } else {
            AdmobNativeController(activity, getBannerUnitId(adBannerListMode), failedCallback, successCallback)
        }
    }

    private var playbackAdsMode = 0

    /**
     * Controller type follows only playbackAdsMode: 2 gives a native controller, 3 gives a
     * Facebook banner, and any other value gives an AdMob banner.
     */
    private fun createPlaybackBannerController(failedCallback: (Any?) -> Unit, successCallback: (Int) -> Unit): AbsBannerController {
        AppLogger.debug("ads: getPlaybackBannerController mode = $playbackAdsMode")
        return when (playbackAdsMode) {
            2 -> {
                AdmobNativeController(activity, getPlaybackAdUnitId(), failedCallback, successCallback)
            }
            3 -> {
                FacebookBannerController(activity, getPlaybackAdUnitId(), failedCallback, successCallback)
            }
            else -> {
                AdMobBannerController(activity, "ca-app-pub-0000000000000000~0000000000", failedCallback, successCallback)
            }
        }
    }

    /**
     * Mode that list controllers are created and initialized with. initAllAds sets it from
     * getBannerHeightForMode, and switchAdNetwork may change it to 2.
     */
    private var listAdRequestMode = 0
    private var interstitialController: AdDisplay? = null

    private var adNetwork: String? = null

    /**
     * maxRetries below reads this field on each access, so it follows the mode initAllAds stores.
     */
    private var adBannerListMode = 0
    // Evaluated on each access, after the remote config mode is read
    private val maxRetries: Int get() = when (adBannerListMode) {
        2, 3, 4, 6 -> 1
        5 -> 0
        else -> 2
    }
    /**
     * Height reported by the last loaded list ad; 0 means no loaded ad, so a default view, or
     * nothing, is in place.
     */
    private var listBannerHeight = 0
    private var lastInterstitialShowTime = 0L
    private var playbackBannerHeight = 0

    init {
        // Registered after all fields above are set, since addObserver may deliver the activity's
        // catch-up events at once.
        activity.lifecycle.addObserver(this)
    }

    /**
     * Creates the playback controller if none exists. Otherwise it reloads only when the
     * controller is idle, its view is not the one on screen, and the mode is not native.
     */
    private fun refreshPlaybackBanner() {
        playbackAdmobNative = playbackAdsMode == 2
        if (playbackBannerController == null) {
            playbackBannerController = createPlaybackBannerController({ error -> onPlaybackAdFailedToLoad(error) }, { height ->
                onPlaybackAdLoaded(height)
            })
            // The load starts only after initialization succeeds; the height arrives later through
            // onPlaybackAdLoaded.
            playbackBannerController!!.initialize(2)
                    .subscribe({
                        playbackBannerController?.loadAd()
                        AppLogger.debug("ads: playback banner controller is initialized")
                    }, { it.printDebug() })
        } else if (!playbackBannerController!!.isLoading() && playbackBannerController!!.getAdView() != playbackAdView && !playbackAdmobNative) {
            playbackBannerController!!.loadAd()
        }
    }
    
    private fun isBannerHeightZero(): Boolean = listBannerHeight == 0

    private fun isPlaybackHeightZero(): Boolean = playbackBannerHeight == 0

    /**
     * Requires the activity to be a MainActivity; does nothing while the playback fragment has no
     * ad container.
     */
    private fun removePlaybackBannerView() {
        if (getBannerContainer() != null) {
            getBannerContainer()?.removeView(playbackAdView)
            (activity as MainActivity).playbackFragment?.setAdShown(false)
        }
    }

    /**
     * A stored "facebook" is reported as "admob" when PackageUtils.isFromPlayStore is true for the
     * app package; the stored value itself is not changed.
     */
    fun getAdNetwork() : String? {
        if(adNetwork == "facebook") {
            val packageName = activity.packageName
            if(PackageUtils.isFromPlayStore(activity, packageName)) {
                return "admob"
            }
        }
        return adNetwork
    }

    /**
     * Installs the controller's default view in the playback container. A view on screen with
     * height 0 is already a default view and stays. A native view also stays, with its height
     * reset. A loaded banner is removed first.
     */
    private fun initPlaybackAdView() {
        AppLogger.debug("ads: playback init default ad view, playbackBannerHeight = $playbackBannerHeight")

        if(playbackAdView != null) {
            if(isPlaybackHeightZero()) return
            if(playbackAdmobNative) {
                playbackBannerHeight = 0
                return
            }
            removePlaybackBannerView()
        }
        playbackBannerHeight = 0
        playbackAdView = playbackBannerController?.getDefaultAdView()
        playbackAdView?.let { addPlaybackBannerView(it) }

    }

    fun setAdNetwork(adNetwork: String?) {
        // Stored lowercased, so comparisons with "admob" and "facebook" match remote values in any
        // case; null stays null.
        this.adNetwork = adNetwork?.lowercase()
    }

    /**
     * Without a given height, the view is sized to the smart banner height for this activity.
     * Nothing happens while no container exists.
     */
    private fun addPlaybackBannerView(adView: View, height: Int = AdSize.SMART_BANNER.getHeightInPixels(activity)) {
        getBannerContainer()?.let {
            it.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
            (activity as MainActivity).playbackFragment?.setAdShown(true)
        }
    }



    /**
     * Same rules as initPlaybackAdView, for the list container: mode 5 keeps the existing view,
     * and a loaded banner gives way to the default view.
     */
    private fun initListAdView() {
        AppLogger.debug("ads: init default ad view, $listBannerController, listAdView = $listAdView, bannerHeight = $listBannerHeight, listDefaultAdViewEquals = $listDefaultAdViewEquals")
        if(listAdView != null) {
            if(isBannerHeightZero()) return
            if(listDefaultAdViewEquals) {
                listBannerHeight = 0
                return
            }
            activity.listContainerBanner.removeView(listAdView)
        }
        listBannerHeight = 0
        listAdView = listBannerController?.getDefaultAdView()
        // The default view is sized from the activity's default ad size, not from a loaded height.
        listAdView?.let { activity.addBannerToList(it, getAdHeight()) }
    }

    /**
     * Releases every requested controller, loaded or still loading, and drops their owner links.
     */
    private fun destroyLoadedControllers() {
        loadedControllers.forEach {
            it.destroy()
        }
        loadedControllers.clear()
        pendingBannerControllers.values.forEach { it.destroy() }
        pendingBannerControllers.clear()
        controllerOwners.clear()
    }

    /**
     * Keys are copied into lists before removal, so the maps are not changed while being filtered.
     * Then the owner's queued requests and request links go too.
     */
    private fun destroyControllersOf(owner: LifecycleOwner) {
        val owned = controllerOwners.filterValues { it == owner }.keys.toList()
        owned.forEach { controller ->
            controllerOwners.remove(controller)
            loadedControllers.remove(controller)
            pendingBannerControllers.values.remove(controller)
            controller.destroy()
        }
        val ids = requestOwners.filterValues { it == owner }.keys.toList()
        pendingRequests.removeAll { it.first in ids }
        ids.forEach { requestOwners.remove(it) }
    }


    fun getActivity(): AbsMainActivity {
        return activity
    }

    fun getBannerListMode(): Int {
        return adBannerListMode
    }

    private fun getAdHeight(): Int {
        return activity.getDefaultAdSize().getHeightInPixels(activity)
    }

    /**
     * Gives the list request mode for a list mode: 2 and 3 give 2, 4 gives 3, 5 and 6 give 0.
     * Others give 2 only when retryListCount is exactly 1, so mode 1 at start, with no retries,
     * gives 0.
     */
    fun getBannerHeightForMode(mode: Int): Int {
        if(mode == 3 || mode == 2) return 2
        if(mode == 4) return 3
        if(mode == 5 || mode == 6 || retryListCount != 1) return 0
        return 2
    }

    fun getBannerUnitId(i: Int):String {

        return "ca-app-pub-0000000000000000~0000000000"
    }

    /**
     * Maps list modes 1 to 6 to their own placement id, with any other mode taking the default
     * one.
     */
    fun getFacebookPlacementId(mode: Int):String {
        return when(mode) {
            1 -> "FACEBOOK_PLACEMENT_ID_1"
            2 -> "FACEBOOK_PLACEMENT_ID_2"
            3 -> "FACEBOOK_PLACEMENT_ID_3"
            4 -> "FACEBOOK_PLACEMENT_ID_4"
            5 -> "FACEBOOK_PLACEMENT_ID_5"
            6 -> "FACEBOOK_PLACEMENT_ID_6"
            else -> "FACEBOOK_PLACEMENT_ID_DEFAULT"
        }
    }

    fun getPlaybackAdUnitId():String {
        return when(playbackAdsMode) {
            2 -> "ca-app-pub-0000000000000000~0000000000"
            3 -> "FACEBOOK_PLACEMENT_ID_PLAYBACK"
            else -> "ca-app-pub-0000000000000000~0000000000"
        }
    }

    fun getListAdView(): View? {
        return listAdView
    }

    /**
     * Null when the activity's playback fragment is absent or has no ad container; the cast
     * requires a MainActivity.
     */
    fun getBannerContainer(): ViewGroup? {
        return (activity as MainActivity).playbackFragment?.getAdContainer()
    }

    /**
     * Releases the interstitial, list and playback controllers, then every requested controller,
     * but leaves views on screen.
     */
    private fun destroyAds() {
        interstitialController?.destroy()
        interstitialController  = null

        listBannerController?.destroy()
        listBannerController = null

        playbackBannerController?.destroy()
        playbackBannerController = null

        destroyLoadedControllers()


    }

    /**
     * Falls back to the default ad size height while no loaded list ad has reported its height.
     */
    val bannerHeight: Int
        get() = if (listBannerHeight == 0) getAdHeight() else listBannerHeight

    /** A list banner (an ad or the house banner) is in place. */
    val isBannerShown get() = listAdView != null

    val bannerView get() = listAdView

    private fun setBannerHeight(bannerHeight: Int) {
        listBannerHeight = bannerHeight
    }

    fun setPlaybackAdView(playbackAdView: View?) {
        this.playbackAdView = playbackAdView
    }

    fun getPlaybackAdView(): View? {
        return playbackAdView
    }

    /**
     * Creates an interstitial controller only when the remote flag is on and a first-open time is
     * stored; a stored 0 leaves it null, so retryAdsIfConnected tries again later.
     */
    private fun initInterstitialAds() {
        AppLogger.debug("ads: initInterAds value = ${FirebaseRemoteConfig.getInstance().getBoolean("ads_fullscreen")}")
        if(!FirebaseRemoteConfig.getInstance().getBoolean("ads_fullscreen")) return
        val timeOnFirstOpen = App.preferences.getLong(TIME_ON_FIRST_OPEN, 0)
        AppLogger.debug("ads: initInterstitialAd ${getAdNetwork()}, timeOnFirstOpen = $timeOnFirstOpen")
        if (timeOnFirstOpen != 0L) {
            interstitialController = when (getAdNetwork()) {
                "facebook" -> FacebookInterstitialController(activity)
                "mopub1" -> MoPubInterstitialController(activity)
                else -> AdMobInterstitialController(activity)
            }
        }
    }

    fun hasListAdView(): Boolean {
        return listAdView != null
    }

    fun isListDefaultAdView(): Boolean {
        return listDefaultAdViewEquals
    }

    fun isPlaybackAdmobNative(): Boolean {
        return playbackAdmobNative
    }

    /** Starts the ads: the interstitial timing and every banner place. */
    fun start() = loadInterstitialState()

    /**
     * The last show time is restored from preferences before the ads start, so the interval in
     * isInterstitialTimeElapsed survives restarts.
     */
    fun loadInterstitialState() {
        lastInterstitialShowTime = App.preferences.getLong(INTERSTITIAL_LAST_SHOWN_TIME, 0)
        initAllAds()
    }

    fun mayInitPlaybackAds() {
        AppLogger.debug("ads: mayInitPlaybackAds, $playbackBannerController, $playbackAdsMode, orientation = ${activity.resources.configuration.orientation} canShowAdsOnTheme = ${canShowAds()}")
        // Waits until the session count reaches the remote threshold. For example, a threshold of
        // 3 with session_num 2 shows nothing, and with session_num 3 it continues.
        if (FirebaseRemoteConfig.getInstance().getLong("show_playback_ads_on_session") <= App.preferences.getInt("session_num", 0)) {
            // Creates the playback banner only once, in portrait, with a nonzero mode and a theme
            // that allows ads. Meanwhile the default view fills the container.
            if (playbackBannerController == null && playbackAdsMode != 0 && activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT && canShowAds()) {
                refreshPlaybackBanner()

                initPlaybackAdView()
            }
        }
    }

    /**
     * Only acts with a connection: it reloads the list banner if a list view is in place, and
     * creates the interstitial if none exists.
     */
    fun retryAdsIfConnected() {
        if (DeviceUtils.isNetworkConnected()) {
            if (listAdView != null) {
                initListAds()
            }

           if (interstitialController == null) {
                initInterstitialAds()
            }
        }
    }

    /**
     * The modes must be read before listAdRequestMode is derived and before any controller is
     * created, since both depend on them.
     */
    fun initAllAds() {
        adBannerListMode = FirebaseRemoteConfig.getInstance().getLong("ad_banner_list_mode").toInt()
        playbackAdsMode = FirebaseRemoteConfig.getInstance().getLong("ads_main_screen_mode").toInt()

        listAdRequestMode = getBannerHeightForMode(adBannerListMode)

        val pType = Types.newParameterizedType(List::class.java, String::class.java)
        val adapter = LandariaApi.getMoshi().adapter<List<String>>(pType)

        // The remote value is parsed as a JSON list of strings; one entry is picked at random for
        // each call.
        val adNetworkArr = adapter.fromJson(FirebaseRemoteConfig.getInstance().getString("ad_networks"))

        // Defined here but run only after the network is set below. List mode 2 moves "admob" to
        // "facebook" before the list controller is created. The default list view goes in at once
        // and stays until an ad loads.
        val onConfigActivated = {
            if (getAdNetwork() == "admob" && getBannerListMode() == 2) {
                setAdNetwork("facebook")
            }
            initListAds()
            initListAdView()
            if (activity is MainActivity && (activity as MainActivity).playbackFragment?.isVisible == true) mayInitPlaybackAds()

            if (DeviceUtils.isNetworkConnected()) {
                initInterstitialAds()
            }
        }

        if (adNetworkArr == null || adNetworkArr.isEmpty()) {
            setAdNetwork("admob")
        } else {
            setAdNetwork(adNetworkArr.random())
            AppLogger.debug("ads: initialized, hasInternetConnection = ${DeviceUtils.isNetworkConnected()}")
        }
        onConfigActivated()
        AppLogger.debug("ads: initAllAds!, network = ${getAdNetwork()}, ad_mode = $adBannerListMode")
    }

    /**
     * Releases all controllers, takes both ad views off screen, and unregisters from the activity
     * and every requested owner.
     */
    fun destroy() {
        destroyAds()
        loadedControllers.forEach { it.destroy()}
        if (listAdView != null) {
            activity.listContainerBanner.removeView(listAdView)
            listAdView = null
        }
        if (playbackAdView != null) {
            removePlaybackBannerView()
        }
        activity.lifecycle.removeObserver(this)
        lifecycleObservers?.forEach {
            it.lifecycle.removeObserver(loadLifecycleObserver)
        }
        lifecycleObservers?.clear()
    }

    override fun onStateChanged(lifecycleOwner: LifecycleOwner, event: Lifecycle.Event) {
        if(event == Lifecycle.Event.ON_RESUME) {
            listBannerController?.resume()
            return
        }
        if(event == Lifecycle.Event.ON_PAUSE) {
            listBannerController?.pause()
            return
        }
        // The activity's destruction releases the controllers but does not unregister observers or
        // remove views; that is left to destroy.
        if(event == Lifecycle.Event.ON_DESTROY) {
            destroyAds()
            return
        }
        if(event == Lifecycle.Event.ON_START) {
            if(isBannerHeightZero() && listAdView != null) initListAdView()
        }
    }

    /**
     * For example, a timeout of 60000 and a last show at 1000000 allow the next show only once the
     * clock passes 1060000.
     */
    private fun isInterstitialTimeElapsed(): Boolean {
        return interstitialTimeout + lastInterstitialShowTime < System.currentTimeMillis()
    }

    /**
     * A missing list controller is created with the current listAdRequestMode. An existing one
     * reloads only when idle, showing a different view, and not in mode 5.
     */
    private fun initListAds(adUnitId: String? = null) {
        AppLogger.debug("ads: initListAds bannerController = $listBannerController")
        listDefaultAdViewEquals = adBannerListMode == 5
        if (listBannerController == null) {
            listBannerController = createBannerController(listAdRequestMode, { adNetworkName ->
                onAdFailedToLoad(adNetworkName) }, { height -> onAdLoaded(
                        height) }, adUnitId)
            listBannerController!!.initialize(listAdRequestMode).subscribe({
                listBannerController?.loadAd()

            }, { it.printDebug() })
        } else if (!listBannerController!!.isLoading() && listBannerController!!.getAdView() != listAdView && !listDefaultAdViewEquals) {
            listBannerController!!.loadAd()
        }
    }

    /**
     * Ignored once the activity is destroyed. A failed ad that is on screen is removed, except in
     * mode 5, and retryListAd then decides between a new network and the default view.
     */
    private fun onAdFailedToLoad(o: Any?) {
        if (activity.isDestroyed) return
        Exception("ads: list onAdFailed to load $o bannerSize = $${getAdHeight()}").reportOrPrint()
        if (listBannerController?.getAdView() == listAdView && !isListDefaultAdView()) {
            activity.listContainerBanner.removeView(listAdView)
        }
         retryListAd(o)
    }

    /**
     * The height is stored even when the activity is already destroyed. A view already on screen
     * stops the swap. The old view is removed except in mode 5, and the new one is added only if
     * it has no parent yet.
     */
    private fun onAdLoaded(height: Int) {
        AppLogger.debug("ads: list onAdLoaded height = $height, adView = ${listAdView}")
        setBannerHeight(height)
        if (activity.isDestroyed) return
        if (listAdView != null) {
            if (listAdView === listBannerController?.getAdView()) return
            if (!isListDefaultAdView())
                activity.listContainerBanner.removeView(listAdView)
        }
        setListAdView(listBannerController?.getAdView())
        if (listAdView?.parent == null) {
            activity.addBannerToList(listAdView!!, height)
        }
    }

    private fun onPlaybackAdFailedToLoad(o: Any?) {
        if (activity.isDestroyed) return
        Exception("ads: playback onAdFailed to load $o bannerSize = $${getAdHeight()}").reportOrPrint()
        playbackBannerHeight = 0
        // Both branches end in a retry; a removed view is cleared first so the default view can be
        // installed.
        if (playbackBannerController?.getAdView() == playbackAdView) {
            if (!isPlaybackAdmobNative()) {
                removePlaybackBannerView()
                playbackAdView = null
            }
        } else if (playbackAdView != null) {
            retryPlaybackAd(o)
            return
        }
        retryPlaybackAd(o)
    }

    /**
     * Mirrors onAdLoaded for the playback container. A native view on screen is not removed before
     * the new view replaces it.
     */
    private fun onPlaybackAdLoaded(height: Int) {
        AppLogger.debug("ads: playback onAdLoaded height = $height, adView = ${listAdView}")
        playbackBannerHeight = height
        if (activity.isDestroyed) return
        if (playbackAdView != null) {
            if (playbackAdView === playbackBannerController?.getAdView()) {
                AppLogger.debug("ads: playback ad is already added")
                return
            }
            if (!isPlaybackAdmobNative()) removePlaybackBannerView()
        }
        setPlaybackAdView(playbackBannerController?.getAdView())
        AppLogger.debug("ads: playbackAdView = $playbackAdView")
        if (playbackBannerController?.getAdView()?.parent == null) {
            addPlaybackBannerView(playbackAdView!!, height)
        }
    }

    /**
     * Each failure within maxRetries, while connected, changes the network or request mode and
     * rebuilds the list controller with a default view meanwhile. For example, mode 1 retries
     * twice, and the third failure only installs the default view.
     */
    private fun retryListAd(o: Any?) {
        if (retryListCount < maxRetries && DeviceUtils.isNetworkConnected()) {
            retryListCount++
            val isSwitched = switchAdNetwork(o)

            if(isSwitched) {
                listBannerController?.destroy()
                listBannerController = null
                initListAds()

                initListAdView()

            }
        } else {
            initListAdView()
        }
    }

    private fun retryPlaybackAd(o: Any?) {
        // Playback retries at most once and never in mode 2. Otherwise the failure ends with the
        // default playback view.
        if(playbackAdsMode == 2 || playbackBannerController == null || retryPlaybackCount >= 1 || !DeviceUtils.isNetworkConnected()) {
            initPlaybackAdView()
        } else {
            retryPlaybackCount++
            setAdNetwork(if (getAdNetwork() == "admob") "facebook" else "admob")

            playbackBannerController?.destroy()
            playbackBannerController = null

            refreshPlaybackBanner()
            initPlaybackAdView()
        }
    }

    /**
     * Always returns true. For example, list mode 1 with network "admob", request mode 0 and
     * reason 3 keeps the network and moves the request mode to 2. Modes 2, 3, 4 and 6, and all
     * other cases, flip between "admob" and "facebook".
     */
    fun switchAdNetwork(o: Any?): Boolean {
        if(adBannerListMode == 2 || adBannerListMode == 3 || adBannerListMode == 4 || adBannerListMode == 6)
            setAdNetwork(if(getAdNetwork() == "admob") "facebook" else "admob")
        else if(listAdRequestMode == 0 && getAdNetwork() == "admob" && o == 3) {
            listAdRequestMode = 2
            return true
        } else
            setAdNetwork(if(getAdNetwork() == "admob") "facebook" else "admob")

        return true
    }

    /**
     * Shows only for a Locked license, a loaded interstitial and an elapsed interval. The show
     * time is recorded and saved when the call returns true, even though a delayed show runs
     * later.
     */
    fun showInterstitialWithDelay(delay: Int = 0): Boolean {
        AppLogger.debug("ads: checkShowInterstitialWithDelay delay = $delay checkInterstitialTime = ${isInterstitialTimeElapsed()} isLoaded = ${interstitialController?.isLoaded()}")
        if (App.instance.license == ResolvedLicense.Locked && interstitialController?.isLoaded() == true && isInterstitialTimeElapsed()) {
            if (delay != 0) {
                App.handler.postDelayed({ interstitialController?.show(null) }, delay.toLong())
            } else {
                interstitialController?.show(null)
            }
            lastInterstitialShowTime = System.currentTimeMillis()
            App.preferences.edit().putLong(INTERSTITIAL_LAST_SHOWN_TIME, lastInterstitialShowTime).apply()
            return true
        }
        return false
    }

    companion object {
        private const val INTERSTITIAL_LAST_SHOWN_TIME = "interstitialAdLastShowTime1"
        private const val TIME_ON_FIRST_OPEN = "time_on_first_open"

        /**
         * Ads are allowed on the default theme. With a custom theme, they are allowed only when
         * the stored theme package equals the given material skin package.
         */
        fun canShowAds(): Boolean {
            if (!App.instance.isCustomTheme()) return true
            return App.preferences.getString("cur_theme_package_1", null) == "io.landaria.player.skin.material"
        }

        /**
         * Builds a request with no extra targeting or options set.
         */
        fun buildAdRequest(): AdRequest {
            val builder = AdRequest.Builder()
            return builder.build()
        }
    }
}
