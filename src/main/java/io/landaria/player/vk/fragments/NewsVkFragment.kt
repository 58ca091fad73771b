/*
 * Shows a VK news feed, a wall or liked posts as one list in which post rows (source, text and
 * photo, like and share actions, playlist header and footer, ad banner and a top header) are
 * interleaved with playable audio rows. appendFeed turns each page of Feed objects into a map from
 * list position to row type and leaves gaps for the audio rows, and NewsVkAdapter converts
 * positions between that list and the base track list. The first load rebuilds the rows from pages
 * cached in VkDB. loadPendingFeed then fetches the live first page into a separate NewsState,
 * which either replaces the shown state at once or waits behind a new-posts button. Later pages
 * load when binding reaches cutoffPosition, and both states are kept in NewsVkDataViewModel so
 * they survive recreation.
 */
package io.landaria.player.vk.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.ColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.StaticLayout
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.TranslateAnimation
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageSwitcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.mobeta.android.dslv.DragSortListView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.AsyncSubject
import io.reactivex.subjects.PublishSubject
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.AbsListViewAdapter
import io.landaria.player.Adapters.AbsAudiosAdapter
import io.landaria.player.Adapters.ListAudioAdapter
import io.landaria.player.App
import io.landaria.player.Datas.DataViewModel
import io.landaria.player.Datas.ItemProvider
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.enums.isAvailable
import io.landaria.player.Datas.v.MessageEvent
import io.landaria.player.Fragments.putArgs
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Helpers.actioncontroller.ContextMenuController
import io.landaria.player.Helpers.ad.AdController
import io.landaria.player.R
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.Errors
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils
import io.landaria.player.Utils.formatNumber
import io.landaria.player.Utils.io
import io.landaria.player.Utils.resetImageColorFilter
import io.landaria.player.Utils.setTextAppearanceCompat
import io.landaria.player.Utils.setTextOrHide
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.Feed
import io.landaria.player.vk.api.model.PagedItemsResponse
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.api.model.getTracks
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.plugin.VkAudios
import kotlin.jvm.internal.Ref

import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Collections
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Keeps two feed states: currentState is what the adapter shows and pages from, and pendingState
 * receives a fresh first page while cached rows are on screen.
 */
class NewsVkFragment : TracksVkFragment() {
    /**
     * Filled by loadPendingFeed; null when no fresh page is waiting or after applyPendingState has
     * consumed it.
     */
    private var pendingState: NewsState? = null
    /**
     * Set when a feed request is built and again when it is subscribed, and cleared by
     * finishRefresh. It is written from the request's worker thread, hence volatile. bindRow reads
     * it to hold back paging and onRefreshStarted reads it to avoid a second load.
     */
    @Volatile
    private var refreshing = false
    /**
     * True from the moment a banner is requested until releaseAdBanners; while set, bindContainer
     * and setFeedData do not request another banner.
     */
    private var adBannerActive = false
    /**
     * Banner prepared ahead by prepareAdBanner; takeAdBanner hands it out once and clears it.
     */
    private var cachedAdBanner: Observable<AdController.DialogAdBanner>? = null
    /**
     * Request started by loadPendingFeed, disposed in onDestroy if still running.
     */
    private var feedLoadDisposable: Disposable? = null
    private var buttonContainer: ViewGroup? = null
    private var newsButton: Button? = null
    /**
     * The content layer of the button's background, tinted with the theme color and later with the
     * adapter's accent filter.
     */
    private var buttonBackground: Drawable? = null
    /**
     * Lets onDestroy unregister updateCachedReceiver only when it is registered.
     */
    internal var receiverRegistered = false
    /**
     * Replaced by the view model's instance in createDataViewModel and by pendingState in
     * applyPendingState.
     */
    private var currentState = NewsState()
    /**
     * Banners already placed in rows, kept so releaseAdBanners can detach them.
     */
    val adBanners: MutableList<AdController.DialogAdBanner> = ArrayList()
    /**
     * Holds banner subscriptions. It is replaced after dispose because a disposed
     * CompositeDisposable disposes anything added to it later.
     */
    private var disposables = CompositeDisposable()
    private val cacheable = true

    // Retries loading of the fresh feed once the connection is back
    private val updateCachedReceiver by lazy {
        // Unregisters itself on the first broadcast that finds a connection, so one outage leads
        // to one retry of the pending feed.
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (DeviceUtils.isNetworkConnected()) {
                    App.instance.unregisterReceiver(this)
                    receiverRegistered = false
                    view?.let { loadPendingFeed(it) }
                }
            }
        }
    }

    /**
     * Null until the base class has created the adapter; callers then skip their adapter work.
     */
    private val newsAdapter: NewsVkAdapter?
        get() = adapter as? NewsVkAdapter

    /**
     * A getter, so every access builds a new request and marks the data as live. A non-empty page
     * is appended to the cache (false). The page is taken in on the main thread, where the adapter
     * reads the rows; the adapter gets them without notifying, and loadPartData notifies after
     * adding the tracks.
     */
    private val loadPartDataTask: Observable<List<VkAudio>>
        get() {
            currentState.fromCache = false
            return wrappedObservable(getMainTaskObservable(), false, true, "load_part_news").observeOn(AndroidSchedulers.mainThread()).map { response ->
                val duplicateItems = appendFeed(response.items, reset = false, nextFrom = response.nextOffset)
                // An empty page that did not exhaust the feed leaves the adapter untouched.
                // loadPartData then sees an empty list with exhausted still false and asks again
                // from the startFrom that appendFeed advanced.
                if (currentState.exhausted || response.items.isNotEmpty()) {
                    if (response.items.isNotEmpty()) {
                        VkDB.instance.addNews(state.itemId, state.resolvedId, response.jsonData, false)
                    }
                    updateAdapter(currentState.feedItems, false)
                }
                response.getTracks(duplicateItems)
            }
        }

    /**
     * Starts building a banner through the activity and returns an observable of it, or null
     * without an activity. The AsyncSubject keeps the single banner and replays it on completion
     * to subscribers that come later, so a banner prepared ahead can be taken by a row bound
     * afterwards. adBannerActive is set before the activity check and stays set even when null is
     * returned.
     */
    private fun createAdmobBanner(): Observable<AdController.DialogAdBanner>? {
        adBannerActive = true
        val activity = mainActivity
        if (activity != null) {
            val subject = AsyncSubject.create<AdController.DialogAdBanner>()
            val disposable = activity.createAdBanner { controller ->
                val layout = LinearLayout(context, null, ResourceUtils.resolveAttributeResourceId(2130772794, activity))
                layout.layoutParams = ViewGroup.LayoutParams(-2, -2)
                val admobBanner = controller.DialogAdBanner(layout, bannerMode = 1, lifecycleOwner = this)
                AppLogger.warn("#NewsAdMobBanner createAdBanner: $admobBanner")
                admobBanner
            }.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    subject.onNext(it)
                    subject.onComplete()
                }, {
                    subject.onError(it)
                })
            // Kept in the composite so releaseAdBanners can cancel a banner that is still being
            // built.
            disposables.add(disposable)
            // hide() keeps callers from pushing values into the subject.
            return subject.hide()
        }
        return null
    }

    /**
     * Synchronized so a prepared banner is handed out only once. Any license other than Locked
     * gets null, so banners appear only for that license. Otherwise it returns the prepared banner
     * or builds a new one.
     */
    @Synchronized
    private fun takeAdBanner(): Observable<AdController.DialogAdBanner>? {
        if (App.instance.license != ResolvedLicense.Locked) {
            return null
        }
        val banner = cachedAdBanner ?: createAdmobBanner()
        cachedAdBanner = null
        return banner
    }

    /**
     * Rebuilds the shown state from every page stored in VkDB for this item. The first page resets
     * the state, the rest append, and the tracks of all pages are joined into one VkAudios.
     * fromCache is set to true first, so appendFeed skips its end-of-feed and retry logic for
     * stored pages.
     */
    private fun loadFeedObservable(): Observable<ItemProvider<*>> {
        currentState.fromCache = true
        return Observable.fromCallable {
            // createDataObservable picks this path only after hasNews was true for the same ids.
            VkDB.instance.getNewsList(state.itemId, state.resolvedId)!!.map { Feed.parseFeedList(it) }
        }.map<ItemProvider<*>> { responses ->
            val audios = ArrayList<VkAudio>()
            for (i in responses.indices) {
                val response = responses[i]
                audios.addAll(response.getTracks(appendFeed(response.items, reset = i == 0,
                        nextFrom = response.nextOffset, totalCount = response.totalCount)))
            }
            VkAudios(state, audios)
        }
    }

    /**
     * Loads the first page from the network, stores its raw JSON in VkDB with the flag true
     * (appended pages use false) and resets the state with it. fromCache becomes false, so
     * appendFeed judges the end of the feed for this page.
     */
    private fun loadMainObservable(): Observable<ItemProvider<*>> {
        currentState.fromCache = false
        return getMainTaskObservable().map<ItemProvider<*>> {
            VkDB.instance.addNews(state.itemId, state.resolvedId, it.jsonData, true)
            val duplicateItems = appendFeed(it.items, reset = true, nextFrom = it.nextOffset, totalCount = it.totalCount)
            VkAudios(state, it.getTracks(duplicateItems))
        }
    }

    /**
     * True when a fresh first page is waiting, has rows, and its posts differ from the shown ones,
     * judged by the hash appendFeed builds from post ids.
     */
    private fun hasPendingUpdate(): Boolean {
        return pendingState != null && currentState.hash != pendingState!!.hash
                && pendingState!!.feedItems.isNotEmpty()
    }

    /**
     * Does nothing when no button is shown; clearing both fields lets showNewPostsButton create a
     * new button later.
     */
    private fun removeNewsButton() {
        val button = newsButton
        if (button != null) {
            buttonContainer?.removeView(button)
            buttonContainer = null
            newsButton = null
        }
    }

    /**
     * Called by the adapter after setFeedData when no banner is active, so the next ad row finds a
     * banner already under way.
     */
    private fun prepareAdBanner() {
        cachedAdBanner = createAdmobBanner()
    }

    /**
     * Row 0 is the header appendFeed puts first, so position 1 is the first post; a list scrolled
     * no further is left where it is.
     */
    private fun scrollToTopIfNeeded() {
        if (listView != null && listView!!.firstVisiblePosition > 1) {
            setScrollPosition(1, 0)
        }
    }

    /**
     * Detaches each placed banner by emptying and hiding the view group that holds it, then
     * cancels banners still being built. Clearing adBannerActive lets bindContainer and
     * setFeedData request banners again.
     */
    private fun releaseAdBanners() {
        adBannerActive = false
        for (banner in adBanners) {
            val parent = banner.dialogAdContainer.parent as? ViewGroup
            parent?.removeAllViews()
            parent?.visibility = View.GONE
        }
        adBanners.clear()
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
        disposables = CompositeDisposable()
    }

    /**
     * Copies both state references into the view model so createDataViewModel hands them back to a
     * recreated fragment. It is needed after currentState or pendingState is replaced; changes to
     * fields inside them are already shared by reference.
     */
    private fun saveViewModelState() {
        val viewModel = dataViewModel as NewsVkDataViewModel
        viewModel.currentState = currentState
        viewModel.pendingState = pendingState
    }

    /**
     * Clears refreshing and posts the main fragment update to the main thread. It is called from a
     * request's doFinally and from the adapter.
     */
    private fun finishRefresh() {
        refreshing = false
        App.handler.post { updateMainFragment(false) }
    }

    /**
     * Puts the fresh first page fetched by loadPendingFeed into effect. If its hash equals the
     * shown one, the shown rows stay and only the end-of-feed mark is cleared so paging can go on.
     * If it differs and its item is not empty, its JSON is stored in VkDB as the new first page
     * and pendingState becomes currentState. In every case the current state is then marked live
     * and pendingState is dropped.
     */
    private fun applyPendingState() {
        val hash = currentState.hash
        val pending = pendingState
        // Holds false: it is passed to the adapter as its exhausted flag and stored as fromCache
        // at the end.
        val fromCache: Boolean? = false
        if (pending != null && hash == pending.hash) {
            currentState.exhausted = false
            updateAdapter(exhausted = fromCache)
        } else if (pendingState?.pageData != null) {
            val pageData = pendingState!!.pageData!!
            // A pending page whose item is empty is dropped, and the shown rows stay.
            if (pageData.createItem().size() > 0) {
                if (pendingState!!.nextFrom != null) {
                    VkDB.instance.addNews(state.itemId, state.resolvedId, pendingState!!.nextFrom!!, true)
                }
                currentState = pendingState!!
                val data = currentState.pageData!!
                // Resetting preload restarts image preloading from the top of the new rows.
                updateAdapter(currentState.feedItems, false, true)
                // The base stores the data, hands it to the adapter and scrolls up.
                onDataLoaded(data, true, false)
            }
        }
        currentState.fromCache = fromCache
        pendingState = null
        saveViewModelState()
    }

    /**
     * Builds the request for the next page of the given state. The request is created here from
     * startFrom as it is now, so every page needs a new call. refreshing is set both when the
     * request is built and when it is subscribed, and doFinally clears it on completion, error or
     * disposal.
     */
    private fun getMainTaskObservable(pageData: NewsState = currentState): Observable<PagedItemsResponse<Feed>> {
        refreshing = true
        val type = state.itemId
        // Types 7, 9 and 12 read the wall of the state's owner, 22 reads the liked posts, and every other
        // type reads the news feed. All of them page by startFrom.
        val request = if (type == 7 || type == 9 || type == 12) {
            VkApi.getWall(state.resolvedId, pageData.startFrom)
        } else if (type == 22) {
            VkApi.getLikesNewsFeed(pageData.startFrom)
        } else {
            VkApi.getNewsFeed(pageData.startFrom)
        }
        return Observable.fromCallable {
            refreshing = true
            AppLogger.debug("#NewsRefresh ${hashCode()} start loadData")
        }.flatMap { request }.doFinally {
            finishRefresh()
            AppLogger.debug("#NewsRefresh ${hashCode()} finish loadData")
        }
    }

    /**
     * Splits the feed into list items and returns the indices of feeds that were already loaded.
     * Item types: 0 feed source, 1 nested source, 2 text and photo, 4 actions, 5 playlist,
     * 7 playlist footer, 8 ad banner, 10 header.
     */
    private fun appendFeed(list: List<Feed>, isNested: Boolean = false, reset: Boolean = true, nextFrom: String = "",
                           totalCount: Int = 0, pageData: NewsState = currentState): List<Int> {
        // Worked example of a reset page with two posts. The first post has text and three tracks;
        // the second has only a two-track playlist. Rows: 0 header, 1 source, 2 text, 3 to 5
        // reserved for tracks, 6 actions, 7 ad (feedCount 1), 8 source, 9 playlist, 10 and 11
        // reserved, 12 playlist footer, 13 actions. nextIndex ends at 14 and feedCount at 2.
        val newItems = LinkedHashMap<Int, Pair<Int, Feed?>>()
        val duplicateItems = ArrayList<Int>()
        // Only a top-level reset clears the state; nested calls for reposts and appended pages
        // keep counting from nextIndex.
        if (reset && !isNested) {
            pageData.hash = 1
            pageData.feedItems.clear()
            pageData.nextIndex = 0
            pageData.cutoffPosition = Int.MAX_VALUE
            pageData.feedCount = 0
            pageData.loadedIds.clear()
            // Example: nextFrom "50" with totalCount 42 marks the feed exhausted, while a
            // non-numeric nextFrom or a zero total leaves it open. Only states marked live
            // (fromCache false) are judged here.
            val nextOffset = nextFrom.toIntOrNull()
            if (pageData.fromCache == false) {
                pageData.exhausted = nextOffset != null && totalCount != 0 && totalCount <= nextOffset
            }
            // The header is added only when the page has posts, so an empty first page gets no
            // header row.
            if (list.isNotEmpty()) {
                newItems[pageData.nextIndex++] = Pair(10, null)
            }
        }
        if (list.isNotEmpty()) {
            // The first non-empty top-level page after a reset moves the cutoff from "never" to 0.
            // Paging may then start at any bound row unless a rule below sets the cutoff later.
            if (!isNested && pageData.cutoffPosition == Int.MAX_VALUE) {
                pageData.cutoffPosition = 0
            }
            for (i in list.indices) {
                val feed = list[i]
                // A post whose id is already in loadedIds gets no rows; its index in the page is
                // returned instead.
                if (!isNested && pageData.loadedIds.contains(feed.id)) {
                    duplicateItems.add(i)
                } else {
                    // Marks the source row of the sixth post from the end as the cutoff. In a page
                    // of 20 posts that is the post at index 14, so binding it loads the next page
                    // while five posts are still below. Nested posts never set it.
                    if (!isNested && i == list.size - 5 - 1) {
                        pageData.cutoffPosition = pageData.nextIndex
                    }
                    newItems[pageData.nextIndex++] = Pair(if (isNested) 1 else 0, feed)
                    val attachments = feed.images
                    // By precedence, the text row is added when there are images or when the text
                    // is not blank.
                    if (attachments != null && !attachments.isEmpty() || !feed.text.isBlank()) {
                        newItems[pageData.nextIndex++] = Pair(2, feed)
                    }
                    // Tracks get no map entry, only reserved positions; getItemViewType treats
                    // every unmapped position as a track row.
                    pageData.nextIndex += feed.vkAudios.size
                    if (feed.playlistVk != null) {
                        newItems[pageData.nextIndex++] = Pair(5, feed)
                        // The playlist header, one reserved slot per track carried in the post,
                        // then the footer row of type 7.
                        pageData.nextIndex += feed.playlistVk!!.tracks!!.size
                        newItems[pageData.nextIndex++] = Pair(7, feed)
                    }
                    if (feed.copyHistory != null) {
                        // Reposted posts are added inline as nested rows (source type 1) after the
                        // post's own content and before its actions row. They share nextIndex and
                        // the same state but leave counts, ids and the hash untouched.
                        appendFeed(feed.copyHistory!!, true, false, pageData = pageData)
                    }
                    if (!isNested) {
                        pageData.feedCount = pageData.feedCount + 1
                        if (reset) {
                            // The hash covers only the ids of posts in a reset page, in order,
                            // starting from 1. Two first pages with the same posts in the same
                            // order compare equal in hasPendingUpdate and applyPendingState.
                            pageData.hash = pageData.hash * 31 + feed.id.hashCode()
                        }
                        pageData.loadedIds.add(feed.id)
                        newItems[pageData.nextIndex++] = Pair(4, feed)
                        // An ad row follows the 1st, 8th, 15th and every later seventh post
                        // counted since the last reset.
                        if (pageData.feedCount % 7 == 1) {
                            newItems[pageData.nextIndex++] = Pair(8, feed)
                        }
                    }
                }
            }
            // newItems stays empty when every post of an appended page is a duplicate; such a page
            // falls through to the retry logic below like an empty one.
            if (newItems.isNotEmpty()) {
                pageData.feedItems.putAll(newItems)
                if (!isNested) {
                    // Short pages move the cutoff back by four rows per post, for up to five
                    // posts. Example: nextIndex 30 with feedCount 3 gives 30 - 12 = 18.
                    if (list.size <= 5 && pageData.feedCount >= 3) {
                        pageData.cutoffPosition = pageData.nextIndex - Math.min(5, pageData.feedCount) * 4
                    }
                    pageData.startFrom = nextFrom
                    pageData.totalCount = totalCount
                    // A page that produced rows restores all three retries.
                    pageData.retriesLeft = 3
                    saveViewModelState()
                }
                return duplicateItems
            }
        }
        // An empty live page can still be followed by more. While retries remain, the next offset
        // moved, and it is below totalCount, the next request starts from it; otherwise the feed
        // is marked exhausted. Example: startFrom "20", nextFrom "40", total 100 gives startFrom
        // "40" and retriesLeft 2. nextFrom equal to startFrom, or a total of 40, ends the feed.
        if (!isNested && pageData.fromCache != true && !pageData.exhausted) {
            if (pageData.retriesLeft > 0) {
                val nextOffset = nextFrom.toIntOrNull()
                if (nextFrom != pageData.startFrom && (nextOffset == null || totalCount == 0 || totalCount > nextOffset)) {
                    pageData.startFrom = nextFrom
                    pageData.retriesLeft = pageData.retriesLeft - 1
                } else {
                    pageData.exhausted = true
                }
            } else {
                pageData.exhausted = true
            }
            saveViewModelState()
        }
        return duplicateItems
    }

    /**
     * Feed data takes precedence over the exhausted flag when both are given; nothing happens
     * before the adapter exists.
     */
    private fun updateAdapter(feedData: Map<Int, Pair<Int, Feed?>>? = null, notify: Boolean = true,
                              resetPreload: Boolean = false, exhausted: Boolean? = null) {
        val adapter = newsAdapter
        if (adapter != null) {
            if (feedData != null) {
                adapter.setFeedData(feedData, notify, resetPreload)
            } else if (exhausted != null) {
                adapter.setExhausted(exhausted, notify)
            }
        }
    }

    /**
     * Adds one floating button above the list; a second call while it is shown does nothing. A
     * click removes it, applies the pending state and scrolls to the top. When the background is a
     * LayerDrawable, its content layer gets the current color filter, and onScrollPositionChanged
     * keeps the button below the toolbar.
     */
    private fun showNewPostsButton(view: View) {
        if (newsButton != null) {
            return
        }
        val context = context!!
        newsButton = Button(context, null, 2130772797)
        val params = FrameLayout.LayoutParams(-2, -2)
        params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        newsButton!!.text = getString(2131231380)
        if (newsButton!!.background is LayerDrawable) {
            buttonBackground = (newsButton!!.background as LayerDrawable).findDrawableByLayerId(android.R.id.content)
            buttonBackground?.colorFilter = AbsMainActivity.colorFilter
        }
        buttonContainer = view.findViewById(2131166045)
        buttonContainer!!.addView(newsButton, params)
        newsButton?.setOnClickListener {
            removeNewsButton()
            applyPendingState()
            scrollToTopIfNeeded()
        }
        updateRefreshState()
    }

    /**
     * Fetches the live first page into pendingState while the shown rows stay as they are. A
     * result without tracks refetches, from the startFrom appendFeed moved, while pendingState is
     * not exhausted. If the user has scrolled past the first post and the posts differ, the footer
     * is hidden and the button waits for a click; otherwise the page is applied at once.
     */
    internal fun loadPendingFeed(view: View) {
        if (pendingState == null) {
            pendingState = NewsState()
        }
        val loadingPageData = pendingState!!
        feedLoadDisposable = wrappedObservable(getMainTaskObservable(loadingPageData), false, true)
            .map { response ->
                val duplicateItems = appendFeed(response.items, reset = true, nextFrom = response.nextOffset,
                        totalCount = response.totalCount, pageData = pendingState!!)
                val audiosHolder = VkAudios(state, response.getTracks(duplicateItems))
                pendingState!!.pageData = audiosHolder
                // nextFrom keeps the page's raw JSON here, which applyPendingState stores in VkDB.
                pendingState!!.nextFrom = response.jsonData
                audiosHolder
            }
            .io()
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe({ audios ->
                if (audios.size() == 0) {
                    val pending = pendingState
                    if (pending != null && !pending.exhausted) {
                        loadPendingFeed(view)
                        return@subscribe
                    }
                }
                // Position 1 is the first post after the header row.
                if (listView!!.firstVisiblePosition > 1) {
                    val hash = currentState.hash
                    val pending = pendingState
                    if (pending == null || hash != pending.hash) {
                        // Marking the adapter exhausted hides the footer and stops paging of the
                        // old rows while the button is shown.
                        updateAdapter(exhausted = true)
                        showNewPostsButton(view)
                        return@subscribe
                    }
                }
                applyPendingState()
            }, {
                Errors.toastErrorHandler(it)
                if (DeviceUtils.isNetworkConnected()) {
                    // With a connection the error is final, so the shown feed stops paging.
                    currentState.exhausted = true
                    updateAdapter(exhausted = true)
                } else {
                    // Without a connection the load waits for the next connectivity broadcast;
                    // receiverRegistered lets onDestroy unregister the receiver if no connection
                    // came.
                    App.instance.registerReceiver(updateCachedReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
                    receiverRegistered = true
                }
            })
    }

    /**
     * The cache is read only while fromCache is still null, which is the first load of this state,
     * and only when VkDB holds news for these ids. Later loads, such as a pull to refresh, go to
     * the network. The rows reach the adapter without notifying and with preloading reset before
     * the result is emitted.
     */
    override fun createDataObservable(): Observable<ItemProvider<*>> {
        return (if (currentState.fromCache == null && VkDB.instance.hasNews(state.itemId, state.resolvedId)) {
            loadFeedObservable()
        } else {
            loadMainObservable()
        }).map {
            updateAdapter(currentState.feedItems, false, true)
            it
        }
    }

    /**
     * The adapter keeps a reference to currentState.feedItems, but its sorted position list is
     * rebuilt only in setFeedData.
     */
    override fun createAdapter(audios: ItemProvider<*>): NewsVkAdapter {
        val activity = activity!!
        val controller = audios.createItem().getActionController(this, true)
        return NewsVkAdapter(audios, activity, controller, listView, currentState.feedItems, this)
    }

    /**
     * The new-posts button takes the adapter's accent filter here, not the theme filter it got
     * when created.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        val adapter = newsAdapter
        if (adapter != null) {
            adapter.applyColor(AbsMainActivity.themeColor)
            buttonBackground?.colorFilter = adapter.accentColorFilter
        }
    }

    /**
     * A refresh while a request runs only updates the main fragment. Otherwise the button goes
     * away, retries are restored and startFrom is emptied, so the base reload starts from the
     * first page.
     */
    override fun onRefreshStarted(view: View?) {
        AppLogger.debug("#NewsRefresh ${hashCode()} after refresh start load data: ${!refreshing}")
        if (refreshing) {
            updateMainFragment(true)
        } else {
            removeNewsButton()
            currentState.retriesLeft = 3
            currentState.startFrom = ""
            super.onRefreshStarted(view)
        }
    }

    /**
     * Chooses what a new view does. It shows the button for a pending update kept across
     * recreation, fetches a fresh first page when cached rows are shown, or loads from scratch
     * when nothing is shown, running or exhausted.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fast scroll, list dividers and the selector are turned off; track rows carry their own
        // divider view, which bindRow hides before a post row.
        val dragSortListView: ListView = listView as DragSortListView
        dragSortListView.isFastScrollEnabled = false
        dragSortListView.dividerHeight = 0
        dragSortListView.selector = ColorDrawable(0)
        if (hasPendingUpdate()) {
            showNewPostsButton(view)
        } else if (currentState.fromCache == true) {
            loadPendingFeed(view)
        } else if (!refreshing && currentState.feedItems.isEmpty() && !currentState.exhausted) {
            loadData(true)
        }
    }

    /**
     * An empty feed shows its own message instead of the add-playlist prompt.
     */
    override val shouldLoadSomeData: Boolean
        get() = false

    /**
     * An empty live result that has not exhausted the feed starts another load from the startFrom
     * appendFeed advanced, before the base class sees it. An empty result that reaches the base
     * shows a title message with the item's title; otherwise the list returns to the first post.
     */
    override fun onDataLoaded(data: ItemProvider<*>, local: Boolean, isDirectLoad: Boolean) {
        if (data.createItem().size() == 0 && !currentState.exhausted && currentState.fromCache == false) {
            loadData(true)
            return
        }
        super.onDataLoaded(data, local, isDirectLoad)
        if (data.createItem().size() == 0) {
            runOrRefresh {
                showTitleRes(2131230841, state.title.orEmpty())
            }
        } else {
            scrollToTopIfNeeded()
        }
    }

    /**
     * The adapter's rows are cleared without notifying before the base shows the empty view.
     */
    override fun showEmpty(text: String, secondaryText: String) {
        updateAdapter(LinkedHashMap(), false)
        super.showEmpty(text, secondaryText)
    }

    /**
     * The visible toolbar height is the top inset of the new-posts button.
     */
    override fun onScrollPositionChanged(currentScrollPosition: Int, height: Int, paddingTop: Int) {
        // Without an activity or a shown ad banner only the toolbar height counts. Example:
        // toolbar 168 px with a shown 150 px banner puts the button 318 px from the top.
        if (newsButton != null) {
            val activity = mainActivity
            val bannerHeight = if (activity != null) {
                val controller = activity.adController
                if (controller != null && controller.isBannerShown) {
                    mainActivity!!.adController!!.bannerHeight
                } else {
                    0
                }
            } else {
                0
            }
            ViewUtils.setMargins(newsButton, top = height + bannerHeight)
        }
    }

    /**
     * Takes over the states kept by the view model, so a recreated fragment continues with the
     * rows, paging offset and pending page of the old one. The adapter restores its preload
     * position from the same model.
     */
    override fun createDataViewModel(): DataViewModel<ItemProvider<*>> {
        val viewModel = ViewModelProviders.of(this).get(NewsVkDataViewModel::class.java)
        currentState = viewModel.currentState
        pendingState = viewModel.pendingState
        return viewModel
    }

    override fun isCacheEnabled() = cacheable

    /**
     * True only while the shown rows were rebuilt from VkDB and no live page has replaced them;
     * null counts as false.
     */
    fun isDataFromCache() = currentState.fromCache == true

    /**
     * Undoes what the fragment started: banners, the connectivity receiver, the pending-page
     * request, the adapter's requests and receiver, and the button. refreshing is cleared last.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseAdBanners()
        if (receiverRegistered) {
            App.instance.unregisterReceiver(updateCachedReceiver)
            receiverRegistered = false
        }
        if (feedLoadDisposable != null && !feedLoadDisposable!!.isDisposed) {
            feedLoadDisposable?.dispose()
        }
        newsAdapter?.release()
        removeNewsButton()
        refreshing = false
    }

    /**
     * Turns a base track index into a list row through the adapter; without the news adapter the
     * index is used as it is.
     */
    override fun adjustPosition(position: Int): Int {
        val adapter = newsAdapter
        return adapter?.toListPosition(position) ?: position
    }

    /**
     * Only track rows reach the base handler, converted to their index in the track list; clicks
     * on post rows are left to their own views.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val adapter = newsAdapter
        if (adapter != null) {
            if (adapter.isAudioPosition(position)) {
                super.onItemClick(parent, view, adapter.toAudioPosition(position), id)
            }
        } else {
            super.onItemClick(parent, view, position, id)
        }
    }

    /**
     * Post rows return false, so the long click is not consumed there.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        val adapter = newsAdapter
        if (adapter != null) {
            return if (adapter.isAudioPosition(position)) {
                super.onItemLongClick(parent, view, adapter.toAudioPosition(position), id)
            } else {
                false
            }
        }
        return super.onItemLongClick(parent, view, position, id)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageReceived(event: MessageEvent) {
        super.onMessageReceived(event)
        if (event.action == "io.landaria.player.action.license_resolved"
                && App.instance.license.isAvailable() && adBannerActive) {
            releaseAdBanners()
        }
    }

    /**
     * All paging data of one feed load: the row map and its next free position, the request
     * offset, retries, end of feed, the paging cutoff, the preload position, loaded post ids and
     * the cache flag. fromCache is null before anything loaded, true for rows rebuilt from VkDB
     * and false for rows from the network.
     */
    class NewsState {
        /**
         * Starts at 1 and is rebuilt only on a reset page.
         */
        var hash = 1
        val feedItems: MutableMap<Int, Pair<Int, Feed?>> = LinkedHashMap()
        /**
         * Next free list position; reserved track slots are counted too.
         */
        var nextIndex = 0
        /**
         * Offset sent with the next request; empty asks for the first page.
         */
        var startFrom = ""
        var retriesLeft = 3
        var exhausted = false
        /**
         * Row whose binding starts the next page; Int.MAX_VALUE means no page has set it yet.
         */
        var cutoffPosition = Int.MAX_VALUE
        /**
         * The adapter's preloadedPosition, kept here so it survives recreation.
         */
        var offset = 0
        var feedCount = 0
        /**
         * The VkAudios of a pending page, set by loadPendingFeed and read by applyPendingState.
         */
        var pageData: ItemProvider<*>? = null
        /**
         * A list, so contains is a linear search over all ids since the last reset.
         */
        val loadedIds: MutableList<String> = ArrayList()
        var nextFrom: String? = null
        var fromCache: Boolean? = null
        var totalCount = 0
    }

    /**
     * Holder for post source rows, type 0, and nested repost sources, type 1.
     */
    class SourceViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val sourcePhoto: SimpleDraweeView = root.findViewById(R.id.sourcePhoto)
        val titleView: TextView = root.findViewById(R.id.title)
        val timeView: TextView = root.findViewById(R.id.time)
    }

    /**
     * Holder for text and photo rows, type 2.
     */
    class TextViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val textView: TextView = root.findViewById(R.id.text)
        val image: SimpleDraweeView = root.findViewById(R.id.image)
        val showMoreView: TextView = root.findViewById(R.id.showMore)
    }

    /**
     * Holder for the like and share row, type 4.
     */
    class ActionsViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val likeButton: View = root.findViewById(R.id.like)
        val likeIcon: ImageView = root.findViewById(R.id.imgLike)
        val likeCount: TextView = root.findViewById(R.id.textLike)
        val shareButton: View = root.findViewById(R.id.share)
        val shareIcon: ImageView = root.findViewById(R.id.imgShare)
        val shareCount: TextView = root.findViewById(R.id.textShare)
        val repostAuthorView: View = root.findViewById(R.id.repostAuthor)
        val repostAuthorName: TextView = root.findViewById(R.id.repostAuthorName)
    }

    /**
     * Holder for playlist header rows, type 5.
     */
    class PlaylistViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val cover: SimpleDraweeView = root.findViewById(R.id.image)
        val nameView: TextView = root.findViewById(R.id.name)
        val subnameView: TextView = root.findViewById(R.id.subname)
        val authorView: TextView = root.findViewById(R.id.author)
        val listenersView: TextView = root.findViewById(R.id.listeners)
        val openButton: TextView = root.findViewById(R.id.openButton)
        val shareButton: ImageView = root.findViewById(R.id.shareButton)
        val addButton: ImageSwitcher = root.findViewById(R.id.addButton)
        val tickImage: ImageView = root.findViewById(R.id.imageTick)
    }

    /**
     * Holder for playlist footer rows, type 7.
     */
    class MoreViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val dotsIcon: ImageView = root.findViewById(R.id.dots)
        val audioCountView: TextView = root.findViewById(R.id.audioCount)
        val showMoreView: View = root.findViewById(R.id.showMore)
    }

    /**
     * Holder for track rows of types 3 and 6; extraView serves as the divider that bindRow shows
     * or hides.
     */
    class AudiosViewHolder(root: View, inverseBackground: Boolean, itemBackgroundView: View) :
            AbsAudiosAdapter.ViewHolder(root, inverseBackground, itemBackgroundView) {
        val extraView: View? = root.findViewById(2131165288)
        val imageDots: ImageView? = root.findViewById(R.id.imageDots)
    }

    /**
     * Holder for ad rows, type 8, whose container receives the banner view.
     */
    class ContainerViewHolder(root: View) : AbsListViewAdapter.ItemHolder(root) {
        val container: ViewGroup = root.findViewById(R.id.parent)
    }

    /**
     * Scoped to the fragment, so it outlives configuration changes and keeps both states.
     */
    class NewsVkDataViewModel : DataViewModel<ItemProvider<*>>() {
        var pendingState: NewsState? = null
        var currentState = NewsState()
    }

    /**
     * Lays out the base ListAudioAdapter's tracks between the post rows described by feedData.
     * Positions in feedData are post rows; every other position before the footer is a track,
     * found by subtracting the post rows above it. It also starts the next page when binding
     * reaches the cutoff and preloads the images of the post after the one bound.
     */
    class NewsVkAdapter(
        list: ItemProvider<*>,
        context: Context,
        controller: ContextMenuController,
        view: AbsListView?,
        feedData: Map<Int, Pair<Int, Feed?>>,
        val fragment: NewsVkFragment
    ) : ListAudioAdapter(list, context, controller, view) {

        /**
         * Written by the timer thread in pauseBinding; while true, bindRow leaves track rows as
         * they are.
         */
        @Volatile
        private var paused = false
        private var preloadTimer: Timer? = null
        /**
         * Null until the first bind, so the first check only records the state.
         */
        private var footerShown: Boolean? = null
        private lateinit var feedData: Map<Int, Pair<Int, Feed?>>
        private var exhausted = false
        private var loadPartDisposable: Disposable? = null
        private var likeTextColor = 0
        private var shareTextColor = 0
        internal var receiverRegistered = false
        /**
         * Highest row up to which images were preloaded; restored from and saved to the view
         * model's currentState.offset.
         */
        private var preloadedPosition = 0
        private var accentColor = 0
        var accentColorFilter: ColorFilter? = null
            private set
        private var footerBackground: Drawable? = null

        /**
         * Full screen width; photos and their preloads are sized to it.
         */
        private val imageWidth = ResourceUtils.getScreenWidth(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        private val playlistImageSize = ResourceUtils.dpToPxInt(125)
        private val audioCoverSize = ResourceUtils.resolveDimenPixelSize(2130772440, context)
        private val sourcePhotoSize = ResourceUtils.dpToPxInt(50)
        /**
         * Width used to measure post text for the five-line check in bindText.
         */
        private val textWidth: Int = ResourceUtils.getScreenWidth(
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager) - ResourceUtils.dpToPxInt(18)
        /**
         * Sorted keys of feedData; toAudioPosition, toListPosition and isAudioPosition search it.
         */
        private var feedPositions: List<Int> = Collections.synchronizedList(ArrayList())
        /**
         * Ids of posts whose text is shown in full or needs no collapsing, so their text is not
         * measured again.
         */
        private val expandedIds: MutableList<String> = ArrayList()
        private val imageSwitcherOffset: Float by lazy { ResourceUtils.dpToPx(36f) }
        private val decimalFormat = DecimalFormat()
        /**
         * Receives bound post positions; preloadDisposable debounces them.
         */
        private val preloadImageFeedSubject = PublishSubject.create<Int>()
        private val playlistButtonOpenColored: Boolean by lazy {
            ResourceUtils.resolveBooleanAttr(R.attr.feed_playlist_button_open_colored, context)
        }
        /**
         * When set, liked or shared actions take the accent color.
         */
        private val actionsColored = ResourceUtils.resolveBooleanAttr(2130772804, context)
        private val descriptionHashTagColored: Boolean by lazy {
            ResourceUtils.resolveBooleanAttr(R.attr.feed_description_hashtag_colored, context)
        }
        private val playlistShowMoreColored: Boolean by lazy {
            ResourceUtils.resolveBooleanAttr(R.attr.feed_playlist_show_more_colored, context)
        }
        private val descriptionHashTagColor: Int by lazy {
            ResourceUtils.resolveColor(R.attr.feed_description_hashtag_color, context)
        }
        private val keepDividers = ResourceUtils.resolveBooleanAttr(2130772808, context)
        /**
         * Factor that applyColor applies to the theme color to get the accent.
         */
        private val colorLightness = ResourceUtils.resolveFloat(2130772815, context)
        private val playlistIcTickColored: Boolean by lazy {
            ResourceUtils.resolveBooleanAttr(R.attr.feed_playlist_ic_tick_colored, context)
        }
        private val playlistImageDefaultId: Int by lazy {
            ResourceUtils.resolveAttributeResourceId(R.attr.feed_playlist_image_default, context)
        }

        // Continues loading of the next page once the connection is back
        private val loadPartDataReceiver by lazy {
            // Unregisters itself on the first broadcast that finds a connection and then resumes
            // paging.
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (DeviceUtils.isNetworkConnected()) {
                        App.instance.unregisterReceiver(this)
                        receiverRegistered = false
                        loadPartData()
                    }
                }
            }
        }

        /**
         * Only the last position bound within 350 ms starts preloading, so fast scrolling does not
         * preload for every row passed.
         */
        private var preloadDisposable: Disposable? = preloadImageFeedSubject
            .debounce(350L, TimeUnit.MILLISECONDS)
            .map { preloadNextFeedImageIfNeed(it) }
            .subscribeLoggingErrors()

        /**
         * feedData has to be set before the first getCount. finishRefresh is false so that
         * building the adapter does not clear the fragment's refreshing flag.
         */
        init {
            restorePreloadedPosition()
            setFeedData(feedData, finishRefresh = false)
            applyColor(AbsMainActivity.themeColor)
        }

        /**
         * Posts updateRefreshState when the footer appears or disappears between binds; posting
         * moves the update out of the bind.
         */
        private fun checkFooterChanged() {
            val showFooter = isFooterVisible()
            var changed = false
            if (showFooter != footerShown) {
                if (footerShown != null) {
                    changed = true
                }
                footerShown = showFooter
            }
            if (changed) {
                getListView()?.post {
                    fragment.updateRefreshState()
                }
            }
        }

        /**
         * Lets preloading resume where it stopped before the adapter was recreated.
         */
        private fun restorePreloadedPosition() {
            preloadedPosition = (fragment.dataViewModel as NewsVkDataViewModel).currentState.offset
        }

        private fun savePreloadedPosition() {
            (fragment.dataViewModel as NewsVkDataViewModel).currentState.offset = preloadedPosition
        }

        /**
         * The loading footer shows for as long as more pages may come.
         */
        private fun isFooterVisible(): Boolean {
            return !exhausted
        }

        /**
         * Returns the first image of the first attachment, or null when the post has no
         * attachments.
         */
        private fun getFirstPhoto(feed: Feed): Feed.Companion.FeedImage? {
            val attachments = feed.images
            if (attachments != null && !attachments.isEmpty()) {
                return feed.images?.get(0)?.getFirstImage()
            }
            return null
        }

        /**
         * Turns each hashtag, from '#' to the next space, line break or '#', into a clickable
         * colored span. Example: in "see #rock, now" the search stops at the space after the
         * comma, the comma is dropped and "#rock" gets the spans. A lone '#' gets none.
         */
        private fun formatHashTagLink(text: String, color: Int): CharSequence {
            fun findEnd(startIndex: Int, chars: CharArray, defaultIndex: Int): Int {
                val index = text.indexOfAny(chars, startIndex)
                return if (index == -1) defaultIndex else index
            }

            val spannable = SpannableString(text)
            var start = text.indexOf('#')
            while (start != -1) {
                var end = findEnd(start + 1, charArrayOf(' ', '\n', '#'), text.length)
                // trailing punctuation is not a part of the hashtag
                while (--end > start && ".,".contains(text[end])) {
                }
                // After the loop, end is the last kept character; end equal to start means the tag
                // has no text.
                if (start < end) {
                    val endExclusive = end + 1
                    val hashTag = text.substring(start, endExclusive)
                    val clickableSpan = HashTagClickableSpan(this, hashTag)
                    spannable.setSpan(clickableSpan, start, endExclusive, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(ForegroundColorSpan(color), start, endExclusive, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                // The search resumes right after the last kept character, so a '#' that ended this
                // tag starts the next one, as in "#a#b".
                end++
                start = text.indexOf('#', end)
            }
            return spannable
        }

        // Skips binding of audio rows for a while so that the list is not rebound during feed updates
        private fun pauseBinding(delay: Long = 1000L) {
            // Each call replaces the previous timer, so the pause ends one delay after the last
            // call; notifyDataSetChanged also ends it at once.
            preloadTimer?.cancel()
            paused = true
            preloadTimer = Timer()
            preloadTimer!!.schedule(object : TimerTask() {
                override fun run() {
                    paused = false
                }
            }, delay)
        }

        /**
         * The tag holds the side currently shown, and no tag counts as true; the switcher flips
         * only when asked for the other side. With animation, unchecked slides both images up by
         * offset and checked slides them down.
         */
        internal fun switchImage(switcher: ImageSwitcher, checked: Boolean, animate: Boolean = true,
                                duration: Long = 300L, offset: Float = imageSwitcherOffset) {
            val tag = switcher.tag as Boolean?
            if ((tag ?: true) != checked) {
                if (animate) {
                    val direction = (if (!checked) -1 else 1).toFloat()
                    switcher.inAnimation = TranslateAnimation(0.0f, 0.0f, -offset * direction, 0.0f)
                    switcher.outAnimation = TranslateAnimation(0.0f, 0.0f, 0.0f, direction * offset)
                    switcher.inAnimation.duration = duration
                    switcher.outAnimation.duration = duration
                } else {
                    switcher.inAnimation = null
                    switcher.outAnimation = null
                }
                switcher.showNext()
                switcher.tag = checked
            }
        }

        /**
         * The height is scaled to the screen width as in bindText, so the cached bitmap matches
         * the shown size.
         */
        private fun preloadPhoto(photo: Feed.Companion.FeedImage) {
            preloadImage(photo.imageUrl, imageWidth, photo.height * imageWidth / photo.width)
        }

        /**
         * The default text color comes from likeTextColor, recorded when an actions row was
         * inflated; the button's activated state follows liked.
         */
        internal fun bindLikes(feed: Feed, holder: ActionsViewHolder) {
            holder.likeCount.text = formatNumber(feed.likesAmount, decimalFormat)
            val view = holder.likeButton
            val liked: Boolean
            if (feed.liked) {
                if (actionsColored) {
                    holder.likeIcon.colorFilter = accentColorFilter
                    holder.likeCount.setTextColor(accentColor)
                }
                liked = true
            } else {
                if (actionsColored) {
                    holder.likeIcon.resetImageColorFilter()
                    holder.likeCount.setTextColor(likeTextColor)
                }
                liked = false
            }
            view.isActivated = liked
        }

        /**
         * Opens the playlist as a track list in a new fragment that keeps this fragment's scroll
         * bundle.
         */
        private fun openPlaylist(playlist: PlaylistVk) {
            val f = TracksVkFragment()
                .setState(fragment.state.copyWith(26, playlist.title, playlist.ownerId, playlist.id,
                        playlist.accessHash, playlist.isReadOnly))
                .putArgs {
                    fragment.applyScrollBundle(this)
                }
            fragment.switchContent(f, true)
        }

        /**
         * Nothing happens unless takeAdBanner returns a banner. The subscription joins the
         * fragment's composite so releaseAdBanners can cancel it, and the shown banner is listed
         * there for removal.
         */
        private fun loadAdBanner(holder: ContainerViewHolder) {
            val observable = fragment.takeAdBanner()
            if (observable != null) {
                val disposable = observable.subscribe({ banner ->
                    AppLogger.debug("#NewsAdMobBanner getAdmobBanner: $banner")
                    banner.showBanner()
                    holder.container.addView(banner.dialogAdContainer)
                    fragment.adBanners.add(banner)
                }, {
                    it.printStackTrace()
                })
                fragment.disposables.add(disposable)
            }
        }

        /**
         * Writes the like and repost result into the post, so a later rebind shows it.
         */
        internal fun updateFeedFromResult(result: LikeRepostInfo, feed: Feed) {
            feed.liked = result.liked
            feed.likesAmount = result.likesAmount
            feed.shareAmount = result.sharedAmount
            feed.shared = result.shared
        }

        internal fun updateFeedActions(result: LikeRepostInfo, feed: Feed, holder: ActionsViewHolder) {
            updateFeedFromResult(result, feed)
            bindActions(feed, holder)
        }

        /**
         * Fetches the image into Fresco's bitmap cache at the size it will be shown, so binding
         * finds it decoded; without a height the size is square.
         */
        private fun preloadImage(url: String, width: Int, height: Int = width) {
            val builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            builder.resizeOptions = ResizeOptions.forDimensions(width, height)
            val request = builder.build()
            Fresco.getImagePipeline().prefetchToBitmapCache(request, null)
        }

        /**
         * Opens the wall of ownerId in a new news fragment of wall type 9, keeping this fragment's
         * scroll bundle.
         */
        private fun openWall(title: String, ownerId: Long) {
            val f = NewsVkFragment()
                .setState(fragment.state.copyWith(9, title, ownerId))
                .putArgs {
                    fragment.applyScrollBundle(this)
                }
            fragment.switchContent(f, true)
        }

        private fun preloadAudioCovers(list: List<VkAudio>) {
            for (audio in list) {
                val url = audio.coverUrl
                if (url != null) {
                    preloadImage(url, audioCoverSize)
                }
            }
        }

        /**
         * Runs for every bound row. A post or track row at or past cutoffPosition starts the next
         * page when the feed is live, not exhausted and not refreshing; otherwise a post row feeds
         * the preload subject. Track rows bind through the base with their track index, post rows
         * through the binder for their holder.
         */
        private fun bindRow(position: Int, holder: AbsListViewAdapter.ItemHolder) {
            if (position >= count) {
                return
            }
            checkFooterChanged()
            // Type 9 is the footer, which only gets its progress tint below.
            if (getItemViewType(position) != 9) {
                if (!exhausted && !fragment.refreshing && fragment.currentState.fromCache == false
                        && position >= fragment.currentState.cutoffPosition) {
                    loadPartData()
                } else if (!fragment.refreshing) {
                    if (feedData.containsKey(position)) {
                        preloadImageFeedSubject.onNext(position)
                    }
                }
                if (holder is AudiosViewHolder) {
                    if (!paused) {
                        super.bindViewHolder(toAudioPosition(position), holder)
                        if (!keepDividers) {
                            val divider = holder.extraView
                            // The divider under a track is hidden when the next row is a post row.
                            divider?.visibility = if (feedData.containsKey(position + 1)) View.GONE else View.VISIBLE
                        }
                    }
                } else {
                    // The header row carries no post, so nothing is bound for it.
                    val feed = feedData[position]?.second
                    if (feed != null) {
                        when (holder) {
                            is SourceViewHolder -> bindSource(holder, feed)
                            is TextViewHolder -> bindText(holder, feed)
                            is ActionsViewHolder -> bindActionsView(holder, feed)
                            is PlaylistViewHolder -> bindPlaylist(holder, feed)
                            is MoreViewHolder -> bindMore(holder, feed)
                            is ContainerViewHolder -> bindContainer(holder)
                        }
                    }
                }
                return
            }
            // The footer's progress drawable follows the accent color.
            footerBackground?.colorFilter = accentColorFilter
        }

        /**
         * The source opens its wall only when it is not the wall being shown; root.isActivated
         * reflects whether it is clickable.
         */
        private fun bindSource(holder: SourceViewHolder, feed: Feed) {
            val root = holder.itemView
            val clickable: Boolean
            if (fragment.state.resolvedId != feed.sourceId) {
                holder.itemView.setOnClickListener {
                    openWall(feed.sourceName, feed.sourceId)
                }
                clickable = true
            } else {
                holder.itemView.setOnClickListener(null)
                clickable = false
            }
            root.isActivated = clickable
            holder.titleView.setTextOrHide(feed.sourceName)
            holder.timeView.setTextOrHide(feed.time)
            val photoView = holder.sourcePhoto
            val photoUrl = feed.sourcePhoto
            val visibility: Int
            if (photoUrl != null && photoUrl.isNotEmpty()) {
                CoverUtils.loadCover(feed.sourcePhoto, holder.sourcePhoto, sourcePhotoSize)
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
            photoView.visibility = visibility
        }

        /**
         * Photo height follows the aspect ratio at full screen width: a 1080x720 photo on a 1440
         * px screen gets 720 * 1440 / 1080 = 960. A height of 0 hides the image.
         */
        private fun bindText(holder: TextViewHolder, feed: Feed) {
            val photo = getFirstPhoto(feed)
            val imageView = holder.image
            val imageVisibility: Int
            if (photo != null) {
                val imageHeight = photo.height * imageWidth / photo.width
                if (imageHeight > 0) {
                    val layoutParams = holder.image.layoutParams
                    layoutParams.height = imageHeight
                    holder.image.layoutParams = layoutParams
                    CoverUtils.loadCover(photo.imageUrl, holder.image, ResizeOptions.forDimensions(imageWidth, imageHeight))
                    imageVisibility = View.VISIBLE
                } else {
                    imageVisibility = View.GONE
                }
            } else {
                imageVisibility = View.GONE
            }
            imageView.visibility = imageVisibility

            val textView = holder.textView
            val textVisibility: Int
            if (feed.text.isBlank()) {
                holder.textView.text = ""
                textVisibility = View.GONE
            } else {
                // The theme's hashtag color is used only when the colored flag is off and the
                // color is set; otherwise hashtags take the accent.
                holder.textView.text = formatHashTagLink(feed.text,
                        if (!descriptionHashTagColored && descriptionHashTagColor != 0) descriptionHashTagColor else accentColor)
                textVisibility = View.VISIBLE
            }
            textView.visibility = textVisibility

            // Posts already expanded or known to be short skip the measuring.
            val layout: StaticLayout? = if (!expandedIds.contains(feed.id)) {
                ViewUtils.createStaticLayout(holder.textView, textWidth)
            } else {
                null
            }
            val showMoreView = holder.showMoreView
            val showMoreVisibility: Int
            if (layout != null && layout.lineCount > 5) {
                // long texts are collapsed to three lines until "show more" is clicked
                val fullHeight = layout.height
                // getLineBottom(2) is the bottom of the third line. The bottom margin adds the
                // height of lines four and five, so the collapsed row keeps the space of five
                // lines. Example: 40 px lines give height 120 and margin 200 - 120 = 80.
                val shortHeight = layout.getLineBottom(2)
                ViewUtils.setMargins(holder.textView, bottom = layout.getLineBottom(4) - shortHeight)
                ViewUtils.setSize(holder.textView, -1, shortHeight)
                // Expanding records the id, so a rebind of this post shows the full text without
                // measuring.
                val showMoreClickable = { _: View ->
                    expandedIds.add(feed.id)
                    holder.showMoreView.visibility = View.GONE
                    ViewUtils.animateHeight(holder.textView, fullHeight, shortHeight, null, true)
                    holder.textView.setOnClickListener(null)
                }
                holder.textView.setOnClickListener(showMoreClickable)
                holder.showMoreView.setOnClickListener(showMoreClickable)
                showMoreVisibility = View.VISIBLE
            } else {
                // Short texts are recorded as well, so they are not measured on later binds.
                expandedIds.add(feed.id)
                holder.textView.setOnClickListener(null)
                ViewUtils.setMargins(holder.textView, bottom = 0)
                ViewUtils.setSize(holder.textView, -1, -2)
                showMoreVisibility = View.GONE
            }
            showMoreView.visibility = showMoreVisibility
        }

        private fun bindActionsView(holder: ActionsViewHolder, feed: Feed) {
            val feedId = feed.id
            holder.likeButton.tag = feedId
            bindActions(feed, holder)
            // The last like state the server confirmed; a failed request rolls back to it. The tag
            // stops a response from redrawing a holder that has since been bound to another feed.
            val likesCount = Ref.IntRef().apply { element = feed.likesAmount }
            val liked = Ref.BooleanRef().apply { element = feed.liked }
            holder.likeButton.setOnClickListener(LikeClickListener(this, Ref.ObjectRef(), feed, holder, likesCount, liked, feedId))
            holder.shareButton.setOnClickListener(ShareClickListener(this, feed, holder))
            // The author row shows the signer's name and is hidden when that name is blank.
            val authorName = feed.signer?.name
            val repostAuthorView = holder.repostAuthorView
            val visibility: Int
            if (!authorName.isNullOrBlank()) {
                holder.repostAuthorName.text = authorName
                val authorId = feed.signer?.id
                // The repost author's wall opens only when it is not the wall shown.
                if (authorId != null && fragment.state.resolvedId != authorId) {
                    holder.repostAuthorView.setOnClickListener {
                        openWall(authorName, authorId)
                    }
                } else {
                    holder.repostAuthorView.setOnClickListener(null)
                }
                visibility = View.VISIBLE
            } else {
                visibility = View.GONE
            }
            repostAuthorView.visibility = visibility
        }

        /**
         * The first cover loads with no placeholder, and the theme's default image is set only
         * when loading fails or there is no cover. checked is true for a playlist that is not
         * followed, and the switcher is set without animation during binding.
         */
        private fun bindPlaylist(holder: PlaylistViewHolder, feed: Feed) {
            val playlistVk = feed.playlistVk!!
            if (!playlistVk.covers.isEmpty()) {
                holder.cover.hierarchy.setPlaceholderImage(null)
                CoverUtils.loadCover(playlistVk.covers[0], holder.cover, playlistImageSize, null,
                        object : BaseControllerListener<ImageInfo>() {
                            override fun onFailure(id: String?, throwable: Throwable?) {
                                holder.cover.hierarchy.setPlaceholderImage(playlistImageDefaultId)
                            }
                        })
            } else {
                holder.cover.hierarchy.setPlaceholderImage(playlistImageDefaultId)
            }
            holder.nameView.setTextOrHide(playlistVk.title)
            holder.subnameView.setTextOrHide(playlistVk.subtitle)
            holder.authorView.setTextOrHide(playlistVk.authorName)
            // A playlist without a listen count hides the listeners row.
            if (playlistVk.listens != null) {
                holder.listenersView.setTextOrHide(String.format("%s: %s", ResourceUtils.getStringById(2131231332),
                        formatNumber(playlistVk.listens, decimalFormat)))
            } else {
                holder.listenersView.visibility = View.GONE
            }
            val openPlaylistHandler = { _: View ->
                openPlaylist(playlistVk)
            }
            holder.openButton.setOnClickListener(openPlaylistHandler)
            holder.itemView.setOnClickListener(openPlaylistHandler)
            if (playlistButtonOpenColored) {
                holder.openButton.background?.colorFilter = accentColorFilter
            }
            // Sharing is offered only when the playlist has an objectId.
            val shareLink = playlistVk.objectId
            if (!shareLink.isNullOrEmpty()) {
                holder.shareButton.setOnClickListener {
                    fragment.showShareDialog(shareLink, playlistVk.accessHash)
                }
            } else {
                holder.shareButton.setOnClickListener(null)
            }
            switchImage(holder.addButton, !playlistVk.isFollowed, false)
            holder.addButton.setOnClickListener(PlaylistAddClickListener(this, playlistVk, holder))
            if (playlistIcTickColored) {
                holder.tickImage.colorFilter = accentColorFilter
            }
        }

        /**
         * The footer is also hidden when moreTrackText is blank; with trackCount 0 it shows
         * whenever that text is present.
         */
        private fun bindMore(holder: MoreViewHolder, feed: Feed) {
            val playlistVk = feed.playlistVk!!
            val showMoreView = holder.showMoreView
            var visibility = View.GONE
            // the footer is shown only when the post doesn't contain all tracks of the playlist
            if (playlistVk.trackCount == 0 || playlistVk.tracks!!.size < playlistVk.trackCount!!) {
                val countText = playlistVk.moreTrackText
                if (!countText.isNullOrBlank()) {
                    holder.audioCountView.text = playlistVk.moreTrackText
                    if (playlistShowMoreColored) {
                        holder.audioCountView.setTextColor(accentColor)
                        holder.dotsIcon.colorFilter = accentColorFilter
                    }
                    holder.showMoreView.setOnClickListener {
                        openPlaylist(playlistVk)
                    }
                    visibility = View.VISIBLE
                }
            }
            showMoreView.visibility = visibility
        }

        /**
         * A container that already holds a banner is visible only when the banner's view group has
         * exactly one child and the activity has an ad controller. An empty container requests a
         * banner when none is active.
         */
        private fun bindContainer(holder: ContainerViewHolder) {
            var visibility = View.GONE
            if (holder.container.childCount > 0) {
                val container = holder.container
                val bannerView = holder.container.getChildAt(0) as? ViewGroup
                if (bannerView != null && bannerView.childCount == 1 && fragment.mainActivity?.adController != null) {
                    visibility = View.VISIBLE
                }
                container.visibility = visibility
            } else if (!fragment.adBannerActive) {
                if (fragment.mainActivity?.adController != null) {
                    loadAdBanner(holder)
                }
            }
        }

        /**
         * Preloads the photo, the playlist cover with its track covers and the track covers of a
         * post, then does the same for each repost inside it.
         */
        private fun preloadFeedImages(feed: Feed) {
            val photo = getFirstPhoto(feed)
            if (photo != null) {
                preloadPhoto(photo)
            }
            val playlist = feed.playlistVk
            if (playlist != null) {
                preloadPlaylist(playlist)
            }
            preloadAudioCovers(feed.vkAudios)
            val copyHistory = feed.copyHistory
            if (copyHistory != null) {
                for (nested in copyHistory) {
                    preloadFeedImages(nested)
                }
            }
        }

        private fun bindActions(feed: Feed, holder: ActionsViewHolder) {
            bindLikes(feed, holder)
            bindShares(feed, holder)
        }

        private fun preloadPlaylist(playlist: PlaylistVk) {
            if (!playlist.covers.isEmpty()) {
                preloadImage(playlist.covers[0], playlistImageSize)
            }
            val audios = playlist.tracks
            if (audios != null) {
                preloadAudioCovers(audios)
            }
        }

        /**
         * Types 3 and 6 are track rows after a post and inside a playlist, each with a layout
         * chosen by the theme. The other types map to the post row holders, and type 4 falls to
         * the default branch.
         */
        private fun createRowHolder(position: Int, parent: ViewGroup): AbsListViewAdapter.ItemHolder {
            val itemViewType = getItemViewType(position)
            if (itemViewType != 3 && itemViewType != 6) {
                val holder: AbsListViewAdapter.ItemHolder
                when (itemViewType) {
                    0 -> {
                        val sourceHolder = SourceViewHolder(inflate(2130903282, parent))
                        holder = sourceHolder
                        sourceHolder.sourcePhoto.isSaveEnabled = false
                    }
                    1 -> {
                        val sourceHolder = SourceViewHolder(inflate(2130903283, parent))
                        holder = sourceHolder
                        sourceHolder.sourcePhoto.isSaveEnabled = false
                    }
                    2 -> {
                        val textHolder = TextViewHolder(inflate(2130903281, parent))
                        holder = textHolder
                        val layoutParams = textHolder.image.layoutParams
                        layoutParams.width = imageWidth
                        textHolder.image.layoutParams = layoutParams
                        textHolder.image.isSaveEnabled = false
                        // LinkMovementMethod is what lets the hashtag ClickableSpans receive taps.
                        textHolder.textView.movementMethod = LinkMovementMethod.getInstance()
                    }
                    5 -> holder = PlaylistViewHolder(inflate(2130903286, parent))
                    7 -> holder = MoreViewHolder(inflate(ResourceUtils.resolveAttributeResourceId(2130772754, context), parent))
                    8 -> {
                        val containerHolder = ContainerViewHolder(inflate(2130903280, parent))
                        holder = containerHolder
                        // An ad row asks for its banner at once; bindContainer asks again while it
                        // stays empty and no banner is active.
                        loadAdBanner(containerHolder)
                    }
                    9 -> {
                        val footer = inflate(2130903293, parent)
                        // The progress bar's indeterminate drawable is kept so bindRow can tint
                        // it.
                        footerBackground = ((footer as ViewGroup).getChildAt(0) as ProgressBar).indeterminateDrawable
                        holder = AbsListViewAdapter.ItemHolder(footer)
                    }
                    10 -> holder = createTopEmptyViewHolder()
                    else -> {
                        val actionsHolder = ActionsViewHolder(inflate(2130903290, parent))
                        holder = actionsHolder
                        // The default count colors are recorded so bindLikes and bindShares can
                        // restore them for posts not liked or shared.
                        likeTextColor = actionsHolder.likeCount.currentTextColor
                        shareTextColor = actionsHolder.shareCount.currentTextColor
                    }
                }
                return holder
            }
            // Track rows get an item background inflated into their parent view and text
            // appearances from the theme.
            val root = inflate(ResourceUtils.resolveAttributeResourceId(if (itemViewType == 3) 2130772755 else 2130772756, context),
                    parent) as ViewGroup
            val itemBackgroundView = inflate(ResourceUtils.resolveAttributeResourceId(2130772412, context), root)
            root.findViewById<ViewGroup>(R.id.parent).addView(itemBackgroundView)
            val holder = AudiosViewHolder(root, false, itemBackgroundView)
            holder.titleView.setTextAppearanceCompat(context, ResourceUtils.resolveAttributeResourceId(2130772810, context))
            holder.subTitleView.setTextAppearanceCompat(context, ResourceUtils.resolveAttributeResourceId(2130772811, context))
            holder.bitrateView.setTextAppearanceCompat(context, ResourceUtils.resolveAttributeResourceId(2130772812, context))
            val dotsRes = ResourceUtils.resolveAttributeResourceId(2130772813, context)
            // A zero resource leaves the layout's own image in place.
            if (dotsRes != 0) {
                holder.imageDots?.setImageResource(dotsRes)
            }
            val playingRes = ResourceUtils.resolveAttributeResourceId(2130772814, context)
            if (playingRes != 0) {
                holder.coverView?.setImageResource(playingRes)
            }
            setupImageHierarchy(holder)
            return holder
        }

        /**
         * Mirrors bindLikes for reposts, using shareTextColor as the default color.
         */
        private fun bindShares(feed: Feed, holder: ActionsViewHolder) {
            holder.shareCount.text = formatNumber(feed.shareAmount, decimalFormat)
            val view = holder.shareButton
            val reposted: Boolean
            if (feed.shared) {
                if (actionsColored) {
                    holder.shareIcon.colorFilter = accentColorFilter
                    holder.shareCount.setTextColor(accentColor)
                }
                reposted = true
            } else {
                if (actionsColored) {
                    holder.shareIcon.resetImageColorFilter()
                    holder.shareCount.setTextColor(shareTextColor)
                }
                reposted = false
            }
            view.isActivated = reposted
        }

        /**
         * Only the last row while the footer is visible.
         */
        private fun isFooter(position: Int): Boolean {
            return isFooterVisible() && position == count - 1
        }

        /**
         * Runs only for debounced positions beyond preloadedPosition. From the bound post row it
         * walks forward past track slots and other rows of the same post to the first row of
         * another post, records that position, and preloads that post's images; at nextIndex it
         * only records. Example: with post A on rows 1 to 7 and post B from row 8, binding row 1
         * records 8 and preloads B.
         */
        private fun preloadNextFeedImageIfNeed(position: Int) {
            var current = position
            if (current > preloadedPosition) {
                val feed = feedData[current]?.second ?: return
                var nextFeed: Feed? = null
                while (true) {
                    if (nextFeed != null && feed != nextFeed || current >= fragment.currentState.nextIndex) {
                        preloadedPosition = current
                        savePreloadedPosition()
                        if (current != fragment.currentState.nextIndex && nextFeed != null) {
                            preloadFeedImages(nextFeed)
                        }
                        return
                    }
                    current++
                    nextFeed = feedData[current]?.second
                }
            }
        }

        /**
         * Requests the next page through loadPartDataTask. Building it sets refreshing at once,
         * which keeps bindRow from starting a second request. An empty live result while not
         * exhausted asks again at once. Found tracks are appended to the base track list before
         * notifying. On error with a connection paging ends; without one the request repeats once
         * connectivity returns.
         */
        fun loadPartData() {
            loadPartDisposable = fragment.loadPartDataTask.io()
                .bindUntilEvent(fragment, Lifecycle.Event.ON_DESTROY)
                .subscribe({ list ->
                    if (!exhausted && list.isEmpty() && fragment.currentState.fromCache == false) {
                        loadPartData()
                    } else {
                        (audioList as VkAudios).items2.addAll(list)
                        notifyDataSetChanged()
                    }
                }, {
                    Errors.toastErrorHandler(it)
                    if (DeviceUtils.isNetworkConnected()) {
                        fragment.currentState.exhausted = true
                        fragment.finishRefresh()
                        setExhausted(true)
                    } else {
                        App.instance.registerReceiver(loadPartDataReceiver,
                                IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
                        receiverRegistered = true
                    }
                })
        }

        fun bindItemBackground(root: View, position: Int) {
        }

        /**
         * Installs a row map: track binding pauses for a second unless notify ends the pause at
         * once, the sorted position list is rebuilt, and exhausted is copied from the fragment's
         * current state. resetPreload restarts image preloading from the top, and a banner is
         * prepared when none is active.
         */
        fun setFeedData(feedData: Map<Int, Pair<Int, Feed?>>, notify: Boolean = true, resetPreload: Boolean = false,
                        finishRefresh: Boolean = true) {
            pauseBinding()
            val positions = ArrayList<Int>()
            positions.addAll(feedData.keys)
            positions.sort()
            this.feedData = feedData
            feedPositions = positions
            exhausted = fragment.currentState.exhausted
            if (finishRefresh) {
                fragment.finishRefresh()
            }
            if (notify) {
                notifyDataSetChanged()
            }
            if (resetPreload) {
                preloadedPosition = 0
            }
            if (!fragment.adBannerActive) {
                fragment.prepareAdBanner()
            }
        }

        /**
         * Also ends the fragment's refresh; passing false brings the footer back so paging can go
         * on.
         */
        fun setExhausted(exhausted: Boolean, notify: Boolean = true) {
            this.exhausted = exhausted
            fragment.finishRefresh()
            if (notify) {
                notifyDataSetChanged()
            }
        }

        fun isItemDraggable(position: Int): Boolean {
            return false
        }

        /**
         * Tracks from the base plus post rows, plus one footer row while more pages may come and
         * the list is not empty. Example: 9 post rows and 5 tracks give 15.
         */
        override fun getCount(): Int {
            val count = super.getCount() + feedPositions.size
            return if (isFooterVisible() && count != 0) count + 1 else count
        }

        /**
         * Returns 9 for the footer and the stored type for post rows. Any other row is a track: 6
         * when the nearest post row above it is a playlist header (type 5), else 3. Example: with
         * a playlist header at 9, tracks at 10 and 11 both give 6.
         */
        override fun getItemViewType(position: Int): Int {
            if (isFooter(position)) {
                return 9
            }
            val type = feedData[position]?.first
            if (type == null) {
                // audio rows follow either a feed or a playlist header
                var i = position - 1
                while (i >= 0) {
                    if (feedData.containsKey(i)) {
                        break
                    }
                    i--
                }
                if (i >= 0) {
                    val pair = feedData[i]
                    if (pair != null && pair.first == 5) {
                        return 6
                    }
                }
                return 3
            }
            return type
        }

        /**
         * A new view gets a fresh holder; a recycled view supplies its holder from its tag. Both
         * are then bound.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: AbsListViewAdapter.ItemHolder
            val view: View
            if (convertView == null) {
                holder = createRowHolder(position, parent)
                view = holder.itemView
            } else {
                holder = convertView.tag as AbsListViewAdapter.ItemHolder
                view = convertView
            }
            bindRow(position, holder)
            return view
        }

        /**
         * Row types run from 0 to 10.
         */
        override fun getViewTypeCount(): Int {
            return 11
        }

        /**
         * The feed's own header row (type 10) is the top spacer.
         */
        override val topViewCount: Int
            get() = 0

        fun getItemLayoutId(): Int {
            return 0
        }

        /**
         * Linear search over the post positions.
         */
        fun isAudioPosition(position: Int): Boolean {
            return !feedPositions.contains(position) && !isFooter(position)
        }

        /**
         * Ends any binding pause, so the refreshed track rows are bound.
         */
        override fun notifyDataSetChanged() {
            paused = false
            super.notifyDataSetChanged()
        }

        /**
         * The accent is the theme color scaled by the theme's lightness factor, and every row is
         * rebound with it.
         */
        fun applyColor(color: Int) {
            val accent = ColorUtils.multiplyColor(color, colorLightness)
            val filter = ColorUtils.createMultiplyFilter(accent)
            accentColor = accent
            accentColorFilter = filter
            notifyDataSetChanged()
        }

        /**
         * Binary search for the two post rows that enclose the track row; the lower one's index
         * plus one is the number of post rows above, which is subtracted. Example with post rows
         * 0, 1, 2, 6, 7, 8, 9, 12, 13: row 4 lies between 2 (index 2) and 6, so it is track 4 - 2
         * - 1 = 1.
         */
        fun toAudioPosition(position: Int): Int {
            if (!feedPositions.isEmpty()) {
                val size = feedPositions.size
                var low = 0
                var high = size - 1
                var middle: Int
                do {
                    middle = (low + high) shr 1
                    val next = middle + 1
                    if (next < size && feedPositions[middle] < position && feedPositions[next] > position) {
                        break
                    }
                    if (position < feedPositions[middle]) {
                        high = middle - 1
                    } else {
                        low = next
                    }
                } while (high >= low)
                return position - middle - 1
            }
            return position
        }

        /**
         * Inverse of toAudioPosition: it counts the post rows at or before the row where the track
         * lands. With the same rows, track 1 passes rows 0, 1 and 2 and stops at 6 > 4, giving row
         * 4.
         */
        fun toListPosition(position: Int): Int {
            if (!feedPositions.isEmpty()) {
                var i = 0
                while (i < feedPositions.size && feedPositions[i] <= position + i) {
                    i++
                }
                return position + i
            }
            return position
        }

        /**
         * Called from the fragment's onDestroy. It stops the page request, the preload stream and
         * the connectivity receiver.
         */
        fun release() {
            if (loadPartDisposable != null && !loadPartDisposable!!.isDisposed) {
                loadPartDisposable?.dispose()
            }
            if (preloadDisposable != null && !preloadDisposable!!.isDisposed) {
                preloadDisposable?.dispose()
            }
            if (receiverRegistered) {
                App.instance.unregisterReceiver(loadPartDataReceiver)
            }
        }
    }
}
