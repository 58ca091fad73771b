/*
 * Builds VK search results for a query as four section lists that are emitted one after another,
 * each list repeating the earlier sections and adding its own. getSearchTabs creates the four tab
 * observables from saved, own, filter-source and global audio searches, playlist and people
 * searches, and profile searches. getSearchCategories wraps each tab and concatenates them. Every
 * track search of one query shares a list of earlier sections, so later sections drop tracks by
 * artists already shown. A counter in updateRefreshState ends the refreshing flag after the last
 * tab, and getBackFragment restores the previous VkState into a fragment chosen by its itemId.
 */
package io.landaria.player.vk.fragments

import android.view.View
import androidx.fragment.app.Fragment
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import io.landaria.player.App
import io.landaria.player.Datas.SearchCategory
import io.landaria.player.Datas.TrackList
import io.landaria.player.Datas.local.TracksVkOpener
import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Fragments.BaseFragment
import io.landaria.player.Fragments.SearchResultFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.filterProfiles
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.data.VkTabItem
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.plugin.VkAudios
import io.landaria.player.vk.plugin.VkState
import io.landaria.player.vk.plugin.isLoggedIn

class VkSearchResultFragment : SearchResultFragment() {

    /**
     * Counts updateRefreshState calls since the last loadData; once it reaches
     * getEmissionsAmount() - 1 the refresh ends and the counter goes back to 0.
     */
    private var loadSomeDataCalls = 0
    /**
     * Returned by isPullRefreshEnabled; loadData sets it to true and updateRefreshState clears it
     * after the last counted call.
     */
    private var refreshing = false
    /**
     * Holds the user's own VK tracks fetched by searchMyMusic; the fetch stores its result here
     * whatever allTracks is, and later non-allTracks searches reuse it instead of calling the API.
     */
    private var cachedAudios: VkAudios? = null
    private var paginationEnabled = true

    override fun isRefreshAllowed() = paginationEnabled

    override fun createDataObservable(): Observable<List<SearchCategory<*, *>>> {
        // isNewSearch is true only on the first call while searchWasPerformed is still false, so
        // the analytics event in getSearchCategories is logged once per search.
        val isNewSearch = !searchWasPerformed
        searchWasPerformed = true

        // A null filter or previous fragment is passed on as an empty string.
        val filter = state.filter ?: ""
        val previousFragmentInSearch = state.previousFragmentInSearch ?: ""
        return getSearchCategories(filter, previousFragmentInSearch, state.previousFilter, isNewSearch)
    }

    override fun getBackFragment(): Fragment? {
        // The cast assumes the state is a VkState; any other state type throws ClassCastException.
        val previous = state as VkState
        if (!previous.hasPrevious()) {
            return super.getBackFragment()
        }
        var newFragment: BaseFragment? = null
        val state = previous.popPrevious()
        if (state != null) {
            this.state = state
            // With a filter, itemIds 19 and 20 reopen profile lists and every other id reopens
            // search results; a filtered state with itemId 6, for example, gives a new
            // VkSearchResultFragment.
            newFragment = if (this.state.filter != null) {
                when (this.state.itemId) {
                    19 -> ProfilesVkFragment()
                    20 -> ProfilesVkFragment2()
                    else -> VkSearchResultFragment()
                }
            } else {
                // Without a filter, ids not listed here leave newFragment null.
                when (this.state.itemId) {
                    0, 1, 2, 3, 7, 8, 9, 10, 11, 12, 13, 14 -> VkTabsFragment()

                    6, 15, 16, 26 -> TracksVkFragment()

                    21, 22, 23 -> VkNewsTabsFragment()

                    24 -> ProfilesVkFragment()
                    25 -> ProfilesVkFragment2()
                    else -> null
                }
            }
            newFragment = newFragment?.setState(this.state)
        }
        // Returns null when popPrevious gives no state or the itemId is unmatched.
        return newFragment
    }

    fun joinCategoriesToList(
            first: Observable<SearchCategory<*, *>>,
            second: Observable<List<SearchCategory<*, *>>>
    ): Observable<List<SearchCategory<*, *>>> {
        // An error on either side becomes an empty list, so one failed source doesn't drop the
        // other; the result has first's categories before second's, and zip emits only as many
        // lists as the side with fewer emissions.
        return Observable.zip(first.map { listOf(it) }.onErrorResumeNext(Observable.just(emptyList())),
                second.onErrorResumeNext(Observable.just(emptyList())),
                BiFunction<List<SearchCategory<*, *>>, List<SearchCategory<*, *>>, List<SearchCategory<*, *>>> { l1, l2 ->
                    ArrayList<SearchCategory<*, *>>().apply { addAll(l1); addAll(l2) }
                })

    }

    fun searchMyAudios(searchQuery: String,
                       previousFragmentInSearch: String,
                       s1: String?,
                       listOfPastAudios: ArrayList<VkAudios>): Observable<SearchCategory<*, *>> {
        // The source is filterSource if set, else the saved filter audios from VkDB; if the DB
        // list is empty, the current state's audioObservable is used instead, and doOnNext stores
        // the result so later calls skip the lookup.
        val observable: Observable<AbsAudios<*>> = if (this.filterSource != null) {
            Observable.just(this.filterSource!!)
        } else Observable.fromCallable {
            VkDB.instance.getFilterAudios()
        }.flatMap<AbsAudios<*>> {
            if (it.isEmpty()) {
                state.audioObservable
                        .map { it.createItem() }
            } else {
                Observable.just(VkAudios(state as VkState, it))
            }
        }.doOnNext { filterSource = it }

        return observable.map { audios ->
            val list = audios.filterAudiosWithArtist(searchQuery).items as MutableList<VkAudio>
            // Throwing marks "no section"; joinCategoriesToList turns the error into an empty
            // list.
            if (list.isEmpty()) throw Exception()
            AppLogger.warn("search: FILTER size of listOfPastAudios = ${listOfPastAudios.size}, item = ${state.itemId}")
            // Tracks by artists of each earlier section are removed; if nothing remains after any
            // pass, the section is dropped by throwing.
            listOfPastAudios.forEach { pastAudios ->
                list.removeListVk(pastAudios.items)
                if (list.isEmpty()) throw Exception()
            }
            // A clone carries the query, previous filter and previous fragment, so the fragment's
            // own state is left unchanged.
            val state1 = state.clone() as VkState
            state1.filter = searchQuery
            state1.previousFilter = s1
            state1.previousFragmentInSearch = previousFragmentInSearch
            val audios1 = VkAudios(state1, list)
            TracksVkOpener(null, audios1, false, state1)
        }
    }

    fun getSearchCategories(
            searchQuery: String,
            previousFragmentInSearch: String,
            prevFilter: String?,
            isNewSearch: Boolean
    ): Observable<List<SearchCategory<*, *>>> {
        if (isNewSearch) {
            FirebaseAnalytics.getInstance(App.instance).logEvent("search_vk_performed", null)
        }
        // Three slots cache the lists of tabs 0 to 2; the fourth tab is only prefixed with them,
        // never stored.
        val result = arrayOfNulls<List<SearchCategory<*, *>>>(getEmissionsAmount() - 1)
        fun observableWithCache(listIndex: Int,
                                observable: Observable<List<SearchCategory<*, *>>>): Observable<List<SearchCategory<*, *>>> {
            return observable
                    .map {
                        // Example: tab 0 emits A and stays A, tab 1 emits B and becomes A+B, tab 3
                        // emits D and becomes A+B+C+D; a slot left null by a tab that emitted
                        // nothing adds nothing.
                        if (listIndex < getEmissionsAmount() - 1) result[listIndex] = it
                        if (listIndex > 0) {
                            val l = ArrayList<SearchCategory<*, *>>()
                            for (i4 in 0 until listIndex) {
                                result[i4]?.let { l.addAll(it) }
                            }
                            l.addAll(it)
                            l
                        } else {
                            it
                        }
                    }
        }

        val searchTabs = getSearchTabs(searchQuery, previousFragmentInSearch, prevFilter)
        val observables = ArrayList<Observable<List<SearchCategory<*, *>>>>()
        searchTabs.forEachIndexed { index, observable ->
            observables.add(observableWithCache(index, observable))
        }
        // concat subscribes to each tab only after the previous one completes, so the cache slots
        // fill in tab order.
        return Observable.concat(observables)
    }

    fun searchMyMusic(
            searchQuery: String,
            previousFragmentInSearch: String,
            s1: String?,
            allTracks: Boolean,
            listOfPastAudios: ArrayList<VkAudios>
    ): Observable<SearchCategory<*, *>> {
        // allTracks reads filterSource and otherwise cachedAudios; if that is null, the logged-in
        // account's tracks are fetched and wrapped in a VkAudios.
        val audios = (if (allTracks) filterSource else cachedAudios)
        val observable = when {
            audios != null -> Observable.just(audios)
            else -> VkApi.getTracksFromUser(VkAccount.load().userId).map { VkAudios(state as VkState, it) }
                    .doOnNext { audios2 -> if (allTracks) setCachedAudios(audios2) else setCachedAudios(audios2) }
        }

        return observable
                .map { audios: AbsAudios<*> ->
                    val list = audios.filterAudiosWithArtist(searchQuery, if (allTracks) Int.MAX_VALUE else 4).items
                    // An empty match throws so that the section is skipped by the caller's error
                    // handling.
                    if (list.isEmpty()) throw Exception()
                    val copyList = list as MutableList<VkAudio>
                    AppLogger.warn("search: MY_MUSIC size of listOfPastAudios = ${listOfPastAudios.size}")
                    listOfPastAudios.forEach { pastAudios ->
                        copyList.removeListVk(pastAudios.items)
                        if (copyList.isEmpty()) throw Exception()
                    }
                    // The section state gets itemId 18 and keeps the current queueModified, which
                    // is set to 2 for the short, non-allTracks preview.
                    val state1 = (state as VkState).copyWith(18, filter = searchQuery,
                            previousFragmentInSearch = previousFragmentInSearch, pushCurrent = false,
                            queueModified = state.queueModified)
                    if (!allTracks) state1.queueModified = 2
                    // list and copyList are the same object, so any change trimList makes also
                    // shows in vkAudios.
                    val needToOptimiseToOnly3Items = !allTracks && trimList(list as MutableList<*>)
                    val vkAudios = VkAudios(state1, copyList)
                    // Recording this section makes later track sections drop its artists.
                    listOfPastAudios.add(vkAudios)

                    // The title is null when all tracks are shown and "my tracks" for the preview.
                    TracksVkOpener(if (allTracks) null else ResourceUtils.getStringById(R.string.my_tracks), vkAudios, needToOptimiseToOnly3Items, state1)
                }
    }

    fun searchGlobalAudios(searchQuery: String,
                           previousFragmentInSearch: String,
                           s1: String?,
                           listOfPastAudios: ArrayList<VkAudios>): Observable<SearchCategory<*, *>> {
        // The API result is copied into a mutable list so removeListVk can edit it.
        return VkApi.searchGlobalAudio(searchQuery, "audio_getUserList").map { it.toMutableList() }.map { list ->
            AppLogger.warn("search: ALL size of listOfPastAudios = ${listOfPastAudios.size}, item = ${state.itemId}")
            listOfPastAudios.forEach { pastAudios ->
                list.removeListVk(pastAudios.items)
                if (list.isEmpty()) throw Exception()
            }
            // If the user isn't logged in, or the list is empty and there were no earlier
            // sections, NullPointerException is thrown as the "no section" signal.
            if (isLoggedIn() && list.isNotEmpty()) {
                val state1 = (state as VkState).copyWith(17, filter = searchQuery,
                        previousFragmentInSearch = previousFragmentInSearch, pushCurrent = false, queueModified = 2)
                // Example: 5 results show the first 3 with tracksMore true, exactly 3 show all
                // three with tracksMore true, and 2 show both with tracksMore false.
                val tracksMore = list.size >= 3
                val audios = VkAudios(state1, if (tracksMore) list.subList(0, 3) else list)
                listOfPastAudios.add(audios)
                TracksVkOpener(ResourceUtils.getStringById(R.string.audios_in_vk), audios, tracksMore, state1)
            } else throw NullPointerException()
        }
    }

    fun searchSavedAudios(
            searchQuery: String,
            previousFragmentInSearch: String,
            s1: String?,
            listOfPastAudios: ArrayList<VkAudios>
    ): Observable<SearchCategory<*, *>> {
        return Observable.fromCallable {
            // The full result is shown only when the current item is 6 and its queue is
            // unmodified; otherwise the cache query is limited to 4.
            val allTracks = state.itemId == 6 && state.isQueueUnmodified
            // fromCallable makes the DB query run only when the observable is subscribed.
            val list = VkDB.instance.searchCached(searchQuery, if (allTracks) Int.MAX_VALUE else 4)
            if (list.isEmpty()) throw Exception()
            AppLogger.warn("search: SAVED size of listOfPastAudios = ${listOfPastAudios.size}, item = ${state.itemId}")
            listOfPastAudios.forEach { pastAudios ->
                list.removeListVk(pastAudios.items)
                if (list.isEmpty()) throw Exception()
            }
            val needToOptimiseToOnly3Items = !allTracks && trimList(list as MutableList<*>)
            // The section state uses itemId 6; the queue is marked 2 only for the preview.
            val state1 = (state as VkState).copyWith(6, filter = searchQuery,
                    previousFragmentInSearch = previousFragmentInSearch, pushCurrent = false)
            if (!allTracks) state1.queueModified = 2
            val vkAudios = VkAudios(state1, list)
            listOfPastAudios.add(vkAudios)

            TracksVkOpener(if (allTracks) null else ResourceUtils.getStringById(R.string.saved_tracks), vkAudios, needToOptimiseToOnly3Items, state1)
        }
    }

    fun profilesSearch(
            searchQuery: String,
            previousFragmentInSearch: String,
            s1: String?,
            needToSearchFriends: Boolean,
            allProfiles: Boolean
    ): Observable<List<SearchCategory<*, *>>> {
        // Users use no cache key when allProfiles, else "user_getFriendsList" or "vk_searchUsers"
        // depending on needToSearchFriends; groups use no key when needToSearchFriends. Each list
        // keeps every match when its flag is set and otherwise up to 4.
        return Observable.zip(
                getFriendsVkObservable(Int.MAX_VALUE, if (allProfiles) null
                else (if (needToSearchFriends) "user_getFriendsList" else "vk_searchUsers")).filterProfiles(searchQuery, if (allProfiles) Int.MAX_VALUE else 4),
                loadGroups(Int.MAX_VALUE, if (needToSearchFriends) null else "user_getGroupsList").filterProfiles(searchQuery, if (needToSearchFriends) Int.MAX_VALUE else 4),
                BiFunction<List<Profile>, List<Profile>, List<SearchCategory<*, *>>> { users, groups ->
                    val list = mutableListOf<SearchCategory<*, *>>()
                    // Empty profile lists add no section; a section with showAll goes to the front
                    // and one without it goes to the end.
                    fun addProfileSection(profiles: List<Profile>, id: Int, title: String, showAll: Boolean) {
                        if (profiles.isNotEmpty()) {
                            val loadedAllData = !showAll && trimList(profiles as MutableList<*>)
                            val state1 = (state as VkState).copyWith(id, filter = searchQuery,
                                    previousFragmentInSearch = null, pushCurrent = false)
                            // Example: with needToSearchFriends true and allProfiles false, users
                            // are added first and groups are then put at index 0, ahead of them.
                            val position = if (showAll) 0 else list.size
                            list.add(position, VkTabItem(title, TrackList(profiles), loadedAllData, state1, state as VkState))
                        }
                    }
                    // Users get itemId 3 and groups itemId 2 in their section states.
                    addProfileSection(users, 3, ResourceUtils.getStringById(R.string.users), allProfiles)
                    addProfileSection(groups, 2, ResourceUtils.getStringById(R.string.groups), needToSearchFriends)
                    list
                })
    }

    fun getSearchTabs(searchQuery: String,
                      previousFragmentInSearch: String,
                      s1: String?): List<Observable<List<SearchCategory<*, *>>>> {
        // Shared by every track search of this query so that artists are not repeated between
        // sections.
        val listOfPastAudios = ArrayList<VkAudios>()
        // itemIds 24 and 25 with an empty title select the two artist modes, and itemId 0 selects
        // local search.
        val searchArtists = state.itemId == 24 && state.title.isNullOrEmpty()
        val searchPopularArtists = state.itemId == 25 && state.title.isNullOrEmpty()
        val searchLocal = state.itemId == 0
        val collectionGroups = (state as VkState).secondId == 0L
                && (state.itemId == 1 || state.itemId == 10 || state.itemId == 13)
        // Example: itemId 6 with an unmodified queue gives false, so tab 0 holds saved audios
        // alone; a modified queue with the same item adds the filter-source search first.
        val needToSearchGlobal = !(searchArtists || searchPopularArtists || searchLocal ||
                ((state.itemId == 6 || state.itemId == 17 || state.itemId == 20 || state.itemId == 19 || collectionGroups)
                        && !state.isQueueModified))

        // The tab built from this searchSavedAudios result is replaced in local mode below.
        val globalAudiosObservable = searchSavedAudios(searchQuery, previousFragmentInSearch, s1, listOfPastAudios)
        var savedAudiosObservable = if (needToSearchGlobal)
            joinCategoriesToList(searchMyAudios(searchQuery, previousFragmentInSearch, s1, listOfPastAudios),
                    globalAudiosObservable.map { listOf(it) })
        else
            globalAudiosObservable.map { listOf(it) }.onErrorResumeNext(Observable.just(emptyList()))
        val profilesObservable = profilesSearch(searchQuery, previousFragmentInSearch, s1, searchArtists, searchPopularArtists)
                .onErrorResumeNext(Observable.just(emptyList()))
        // Local mode passes true as allTracks, so own tracks are searched in full from
        // filterSource.
        val myMusicObservable = searchMyMusic(searchQuery, previousFragmentInSearch, s1, searchLocal, listOfPastAudios)
        val saveTracksWithQueueObservable = searchGlobalAudios(searchQuery, previousFragmentInSearch, s1, listOfPastAudios)

        // Local mode shows only the global audio search here; otherwise own music comes first,
        // then global results.
        val friendsAudiosObservable =
                if (searchLocal) saveTracksWithQueueObservable.map { listOf(it) }.onErrorResumeNext(Observable.just(emptyList()))
                else joinCategoriesToList(myMusicObservable, saveTracksWithQueueObservable.map { listOf(it) })

        // Local mode makes tab 0 own music followed by saved audios.
        if (searchLocal) {
            savedAudiosObservable = joinCategoriesToList(myMusicObservable, globalAudiosObservable.map { listOf(it) })
        }

        val tracksAndGroupsAndPopularObservable = searchTracksAndGroups(searchQuery)

        val vkMusic = ArrayList<Observable<List<SearchCategory<*, *>>>>()
        vkMusic.add(savedAudiosObservable)
        vkMusic.add(friendsAudiosObservable)
        vkMusic.add(tracksAndGroupsAndPopularObservable)

        // Profiles come first in both artist modes and last otherwise, giving the four tabs that
        // getEmissionsAmount counts.
        val userAdditionalIndex = if (searchPopularArtists || searchArtists) 0 else vkMusic.size
        vkMusic.add(userAdditionalIndex, profilesObservable)
        return vkMusic
    }

    override fun onRefreshStarted(view: View?) {
        super.onRefreshStarted(view)
        updateMainFragment(true)
    }

    fun setCachedAudios(audios: VkAudios) {
        this.cachedAudios = audios
    }

    fun MutableList<VkAudio>.removeListVk(list: List<VkAudio>) {
        // Every track whose artistName and artist2 both equal those of any track in list is
        // removed; a track that matches on artistName only is kept.
        removeAll { audio ->
            list.any { it.artistName == audio.artistName && it.artist2 == audio.artist2 }
        }
    }

    override fun isTabletLayout(): Boolean {
        // The tablet layout is also used when a previous VkState exists to go back to.
        return super.isTabletLayout() || (state as VkState).hasPrevious()
    }

    fun searchTracksAndGroups(searchQuery: String): Observable<List<SearchCategory<*, *>>> {
        val groups: Observable<SearchCategory<*, *>> = VkApi.searchGroups(searchQuery, cacheKey = "audio_searchTracks").map { list ->
            if (list.isEmpty()) throw NullPointerException()
            val state1 = (state as VkState).copyWith(20, filter = searchQuery, pushCurrent = false)
            val oneMoreTitles = list.size >= 3
            VkTabItem(ResourceUtils.getStringById(R.string.all_playlists), TrackList(if (oneMoreTitles) list.subList(0, 3) else list), oneMoreTitles, state1, state as VkState)
        }
        val users: Observable<List<SearchCategory<*, *>>> = VkApi.searchUsers(searchQuery, cacheKey = "vk_searchGroups").map { list ->
            mutableListOf<SearchCategory<*, *>>().apply {
                // No people returns an empty list rather than an error.
                if (list.isNotEmpty()) {
                    val state1 = (state as VkState).copyWith(19, filter = searchQuery, pushCurrent = false)
                    // Three or more people show the first 3 and set the flag, as in
                    // searchGlobalAudios.
                    val oneMoreTitles = list.size >= 3
                    add(VkTabItem(ResourceUtils.getStringById(R.string.people), TrackList(if (oneMoreTitles) list.subList(0, 3) else list), oneMoreTitles, state1, state as VkState))
                }
            }
        }
        return joinCategoriesToList(groups, users)
    }

    override fun isPullRefreshEnabled(): Boolean {
        return refreshing
    }

    override fun updateRefreshState() {
        AppLogger.warn("mayDecrementRefreshing amountOfEmitions ${getEmissionsAmount()}, onLoadSomeDataCall = $loadSomeDataCalls")
        // Example: after loadData the first three calls raise the counter to 3, and the fourth
        // sees 3 >= 3 and ends the refresh.
        if (loadSomeDataCalls >= getEmissionsAmount() - 1) {
            // post runs the update after the current work on the layout's message queue.
            pullToRefreshLayout.post {
                updateMainFragment(false)
            }
            loadSomeDataCalls = 0
            setRefreshing(false)
        } else {
            loadSomeDataCalls++
        }
    }

    override fun loadData(isNextPage: Boolean) {
        // Resetting before super.loadData starts a fresh count for the new load.
        loadSomeDataCalls = 0
        setRefreshing(true)
        super.loadData(isNextPage)
    }

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    override fun onBackPressed(): Boolean {
        // The previous VkState is restored only when super doesn't handle back; super's result is
        // returned either way.
        val hasSuper = super.onBackPressed()
        if (!hasSuper) {
            val previous = state as VkState
            val state = previous.popPrevious()
            if (state != null) {
                this.state = state
            }
        }
        return hasSuper
    }

    override fun cacheAudiosForFilter() {
        // Only a VkAudios source is saved; its items2 are what searchMyAudios later reads back
        // through getFilterAudios.
        val audios = filterSource as? VkAudios
        if (audios != null) {
            VkDB.instance.saveFilterAudios(audios.items2)
        }
    }

    /**
     * The four tabs of getSearchTabs; the same number sizes the cache in getSearchCategories and
     * sets the refresh threshold.
     */
    fun getEmissionsAmount() = 4
}
