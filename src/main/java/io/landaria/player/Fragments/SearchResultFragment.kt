/*
 * Shows search results for the text in the main activity's toolbar search field as a list of
 * categories, and turns taps on results into navigation or playback. Typing in the toolbar or
 * pressing an editor action calls loadData, which copies the toolbar text into state.filter. Blank
 * text cancels the running load and delivers an empty list; other text goes to the base list
 * fragment, whose results return through onDataLoaded to showSearchData and showData. A
 * KeyboardHeightPopup, created in initView and wired up in onResume, reports keyboard height so
 * the bottom margin keeps the list above the keyboard. The state travels in the fragment arguments
 * under "extra.state": restoreState reads it, onSaveInstanceState writes it back, and
 * getBackFragment uses it to rebuild the fragment the search was opened from.
 */
package io.landaria.player.Fragments

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.landaria.player.R
import io.landaria.player.Adapters.SearchAdapter
import io.landaria.player.Datas.ListSearchCategory
import io.landaria.player.Datas.SearchCategory
import io.landaria.player.Datas.StateSearchCategory
import io.landaria.player.Datas.main.AbsAudio
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper
import io.landaria.player.Utils.isLastItemVisible
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.Utils.subscribeOnAndObserveMain
import java.util.Collections

abstract class SearchResultFragment : AbsListFragment<AbsState<*>, SearchAdapter, List<SearchCategory<*, *>>>(), TextView.OnEditorActionListener {

    /**
     * Pixel size of the retainer_height attribute, resolved in initView and added to
     * baseBottomMargin when refreshEmptyState checks whether the last row is visible.
     */
    private var retainerHeight = 0

    /**
     * This class only copies the flag to and from the saved bundle under the key
     * "searchWasPerformed".
     */
    var searchWasPerformed: Boolean = false

    /**
     * Created only when refresh is allowed and a main activity exists, and dismissed in
     * onDestroyView; the private setter means only this class replaces it.
     */
    var searchTask: KeyboardHeightPopup? = null
        private set

    /**
     * When non-null, a tap on a track also runs cacheAudiosForFilter on a background scheduler
     * before playback is decided.
     */
    var filterSource: AbsAudios<*>? = null

    fun isSearchAllowed(): Boolean {
        return true
    }

    override fun isTabletLayout(): Boolean {
        // A non-empty previousFragmentInSearch means the search was opened on top of another
        // fragment, and that forces the tablet layout whatever the base class decides.
        return super.isTabletLayout() || !state.previousFragmentInSearch.isNullOrEmpty()
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)
        // Paired with the decrement in onDestroyView, so isSearchOpened reflects the views that
        // currently exist.
        openedViews++

        val context = requireContext()
        retainerHeight = ResourceUtils.resolveDimenPixelSize(R.attr.retainer_height, context)

        // With no saved bundle, as on first creation, the flag starts as false.
        searchWasPerformed = savedInstanceState?.getBoolean("searchWasPerformed", false)
                ?: false

        AppLogger.warn("search state = $state")

        // An empty filter is seeded from text already in the toolbar, so the search keeps what the
        // user typed; the toolbar is then shown with that filter.
        if (state.filter.isNullOrEmpty()) {
            if (!mainActivity?.toolbarHelper?.text.isNullOrEmpty()) {
                state.filter = mainActivity!!.toolbarHelper!!.text
            }
        }
        mainActivity?.showToolbarSearch(state.filter)
        mainActivity?.toolbarHelper?.editText?.setOnEditorActionListener(this)
        // Every text change reloads at once; loadData reads the toolbar text itself, so the
        // listener does not need the changed text.
        mainActivity?.toolbarHelper?.setTextListener {
            if (isSearchAllowed()) {
                loadData()
            }
        }


        if (state.filter.isNullOrBlank()) {
            mainActivity?.toolbarHelper?.hideKeyboard()
        }

        if (isRefreshAllowed()) {
            mainActivity?.let {
                searchTask = KeyboardHeightPopup(it)
            }
            // Posted to the view's queue so the popup is shown only after the view is attached.
            view.post {
                searchTask?.showAtAnchor()
            }
        }
    }

    override fun showData(data: List<SearchCategory<*, *>>) {
        // The first results create the adapter bound to listView; later results only replace its
        // categories and keep the same adapter.
        if (adapter == null) {
            adapter = SearchAdapter(activity!!, listView, this, data)
        } else {
            adapter!!.setCategories(data)
        }
    }

    override fun onDataLoaded(data: List<SearchCategory<*, *>>, fromCache: Boolean, isAuto: Boolean) {
        super.onDataLoaded(data, fromCache, isAuto)
        showSearchData(data)
    }


    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        adapter?.notifyDataSetChanged()
    }


    open fun showSearchData(data: List<SearchCategory<*, *>>) {
        // An empty list has two meanings. With a non-blank filter the search found nothing, so a
        // "nothing found" title is shown. With a blank filter the search was cancelled, so the
        // adapter is hidden and the empty state is recomputed.
        if (data.isEmpty()) {
            if (!state.filter.isNullOrBlank()) {
                runOrRefresh {
                    showTitleRes(R.string.empty_folder, ResourceUtils.getStringById(R.string.nothing_found))
                }
            } else {
                adapter?.isHidden = true
                if (isRefreshAllowed()) {
                    refreshEmptyState()
                }
            }
        } else {
            // When the playing queue is empty but a list category's items equal that queue, the
            // queue is pushed to the activity as the global playlist before the rows are shown.
            if (PlayingService.audios.size() == 0 && data.any { it is ListSearchCategory && it.items == PlayingService.audios }) {
                mainActivity?.changePlaylistGlobally(PlayingService.audios, PlayingService.indexTrack, true, true, false, 0)
            }
            onDataReceived(data)
        }
    }

    /**
     * Drops the item at index 3 when the list holds more than three items.
     */
    fun trimList(list: MutableList<*>): Boolean {
        val trimmed = list.size > 3
        if (trimmed) {
            list.removeAt(3)
        }
        return trimmed
    }

    override fun hideWaitIndicator() {
        super.hideWaitIndicator()
        adapter?.setShowFooter(false)
    }

    override fun loadData(isAuto: Boolean) {
        // The toolbar text always wins: any filter already in state is overwritten on every load.
        state.filter = mainActivity?.toolbarHelper?.text

        if (state.filter.isNullOrBlank()) { // cancel search
            // The main fragment update is posted only while a load is still running, and it is
            // scheduled before that load is disposed.
            if (loadDisposable != null && !loadDisposable!!.isDisposed)
                pullToRefreshLayout.post {
                    updateMainFragment(false)
                }

            loadDisposable?.dispose()

            // Cancellation goes through the normal result path, so showSearchData sees an empty
            // list with a blank filter.
            onDataLoaded(Collections.emptyList(), false, isAuto)
        } else {
            super.loadData(isAuto)
        }
    }

    override fun refreshEmptyState() {
        // The footer is hidden first; the posted runnable decides the final state after layout.
        adapter?.setShowFooter(false)
        listView?.post(Runnable {
            // With pull refresh disabled or the adapter hidden, no indicator is wanted, so the
            // runnable only hides the wait indicator.
            if (!isPullRefreshEnabled() || adapter?.isHidden == true) {
                hideWaitIndicator()
                return@Runnable
            }

            // The last item is checked with an allowance of retainerHeight plus baseBottomMargin,
            // for example 48 + 100 = 148 pixels. If it is visible, the wait indicator is shown and
            // the footer hidden; if not, the footer is shown instead.
            val shouldShow = listView.isLastItemVisible(retainerHeight + baseBottomMargin)

            adapter?.let {
                if (shouldShow) {
                    showWaitIndicator(80)
                } else {
                    // This calls the base version and skips this class's override, which would
                    // also clear the footer; the next line sets the footer either way.
                    super.hideWaitIndicator()
                }

                it.setShowFooter(!shouldShow)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Each keyboard height change resizes the bottom margin to the part of the list that stays
        // above the keyboard.
        searchTask?.setHeightListener { setBottomMargin(computeRemainingHeight(it)) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state is written into the arguments as well as outState, because restoreState reads
        // it back from the arguments.
        arguments!!.putParcelable("extra.state", state)
        outState.putBoolean("searchWasPerformed", searchWasPerformed)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        openedViews--
        searchTask?.dismissPopup()
        // Detaching the editor listener stops toolbar actions from reaching this fragment after
        // its view is gone.
        mainActivity?.toolbarHelper?.editText?.setOnEditorActionListener(null)
        mainActivity?.hideToolbarSearch()
    }

    override fun onDismiss() {
        adapter?.notifyDataSetChanged()
    }

    override fun onItemSelected(position: Int) {
        adapter?.notifyDataSetChanged()
    }

    private fun computeRemainingHeight(keyboardHeight: Int): Int {
        // Returns a zero margin when the list view or the activity is missing.
        if (listView == null || mainActivity == null) {
            return 0
        }

        // Example: list top at screen y 200, height 1000 and keyboard 500 give 200 + 1000 − 500 =
        // 700; a keyboard taller than top plus height clamps the result to 0.
        val l = IntArray(2)
        listView!!.getLocationOnScreen(l)
        val y1 = l[1]
        return Math.max(y1 + listView!!.height - keyboardHeight, 0)
    }

    /**
     * Returning null means no nested search can be opened from a search result.
     */
    override fun createSearchFragment(): SearchResultFragment? = null

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        playItemAt(position)
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        // A long press selects only rows that contain the dots image, but the event is always
        // reported as consumed.
        view.findViewById<View>(R.id.imageDots)?.let {
            adapter?.selectItem(position, it)
        }
        return true
    }

    fun playItemAt(position: Int) {
        // Footer taps are ignored; any other position is mapped through the adapter's categories
        // to a category and an item.
        if (adapter?.isFooterPosition(position) != true) {
            onSearchClick(SearchCategory.findItem(adapter!!.categories, position))
        }
    }

    abstract fun cacheAudiosForFilter()

    fun onSearchClick(item: SearchCategory.SearchItemResponse) {
        saveScrollPosition()
        // A response with no item opens the whole category's fragment, and only if the category is
        // visible. An item of a state category opens the fragment at that position. Any other item
        // is treated as a track in a list category.
        if (item.item == null) {
            if (item.category.isVisible()) {
                switchContent(item.category.createFragment(), true)
            }
        } else {
            if (item.category is StateSearchCategory<*>) {
                switchContent(item.category.createFragmentAt(item.position), true)
            } else {
                val track = item.item as AbsAudio
                val position = item.position
                val audios = (item.category as ListSearchCategory).items

                if (filterSource != null) {
                    val obs2 = Observable.fromCallable {
                        cacheAudiosForFilter()
                    }
                            .subscribeOnAndObserveMain()
                    obs2.subscribeLoggingErrors("Error during save audios for filter")
                }

                AppLogger.debug("#QueueShuffle onSearchClick: audios.state = ${audios.state}")

                val activity = mainActivity

                // Three cases: a track that is unplayable and not available shows a toast with its
                // placeholderCover; the current track in the same queue state only sends play;
                // otherwise the queue is moved or replaced.
                if (track.isUnplayable && !AbsAudio.isAvailableFor(track, false, state)) {
                    ToastHelper.showText(track.placeholderCover)
                } else if (track == PlayingService.currentAudio && PlayingService.currentState == audios.state) {
                    activity!!.sendPlayAction()
                } else {
                    var indexToStart = -1

                    // In the same queue state, the tapped position is reused when the queue holds
                    // this track there; otherwise positionOf searches for it. Example: a tap at 5
                    // with queue[5] equal to the track gives 5. A negative index loads the
                    // category's list as a new playlist starting at the tapped position.
                    if (audios.state == PlayingService.currentState) {
                        indexToStart = if (position < PlayingService.audios.size() && PlayingService.audios.get(position) == track) {
                            position
                        } else {
                            PlayingService.audios.positionOf(track)
                        }
                    }

                    if (indexToStart >= 0) {
                        PlayingService.play = true

                        activity?.changeRefreshCount(indexToStart)
                    } else {
                        activity?.changePlaylistGlobally(audios, position, false, false, true)
                    }
                }
            }
        }
    }

    override fun updatePosition(newSelectedIndex: Int, itemId: Int) {
        AppLogger.warn("playItemInList $newSelectedIndex")

        // The category is looked up by its state itemId, and the item at newSelectedIndex goes
        // through onSearchClick; a missing category or a null item does nothing.
        val category = adapter?.categories?.firstOrNull { it.state.itemId == itemId }
        val item = category?.items?.get(newSelectedIndex)
        if (category != null && item != null) {
            onSearchClick(SearchCategory.SearchItemResponse(category, item, newSelectedIndex))
        }
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)
        // The arguments must hold "extra.state"; if they do not, the non-null assertion throws.
        state = arguments!!.getParcelable("extra.state")!!
        // Null becomes an empty string, so later isNullOrEmpty checks treat it as having no
        // previous fragment.
        if (state.previousFragmentInSearch == null) {
            state.previousFragmentInSearch = ""
        }
    }

    override fun canPlay(): Boolean {
        return state == PlayingService.currentState
    }

    override fun getBackFragment(): Fragment? {
        AppLogger.debug("#QueueShuffle search previousFragment: state = $state, queue.state = ${PlayingService.currentState}")
        if (state.previousFragmentInSearch.isNullOrEmpty()) {
            return null
        }

        // The clone clears the previous fragment and moves previousFilter back into filter, so the
        // earlier screen reopens with its own filter. The class named in previousFragmentInSearch
        // is then created with "extra.from_search" set to true.
        val newState = state.clone()
        newState.previousFragmentInSearch = null
        newState.filter = newState.previousFilter
        newState.previousFilter = null

        val newBundle = Bundle()
        newBundle.putParcelable("extra.state", newState)
        newBundle.putBoolean("extra.from_search", true)
        return Fragment.instantiate(requireActivity(), state.previousFragmentInSearch!!, newBundle)
                .putArgs { transferScrollPositionData(this, false) }
    }

    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean =
            when (actionId) {
                // Each of these four actions reloads and keeps the keyboard shown; any other
                // action returns false and is left to default handling.
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_NEXT -> {
                    if (isSearchAllowed()) {
                        loadData()
                    }
                    mainActivity?.toolbarHelper?.showKeyboard()
                    true
                }
                else -> false
            }

    override fun updateTitle() {
        showStatusText(ResourceUtils.getStringById(R.string.error_result), 2130771985)
    }

    override fun showDialog(trackId: Int, pluginId: String, inPlaylist: Boolean) {
        // The dialog request is forwarded to notifyPluginChanged with null as the last argument.
        notifyPluginChanged(trackId, pluginId, inPlaylist, null)
    }


    companion object {
        /**
         * Shared by all instances; it counts views that passed initView but not yet onDestroyView.
         */
        private var openedViews = 0

        /**
         * True while a search result list is on screen.
         */
        fun isSearchOpened() = openedViews > 0

        /**
         * Recomputed on every read, so it follows the current orientation.
         */
        val isFeatureAvailable: Boolean
            get() = ResourceUtils.isLandscape() || ResourceUtils.isTablet()
    }
}
