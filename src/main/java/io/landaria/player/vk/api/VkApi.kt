/*
 * Maps each VK action the app needs to a named JsRequest sent through a WebView controller, and
 * parses the JSON reply into models. Most calls go to the shared AbsWebViewController.instance.
 * The two mobile list loaders use VkPlugin.vkMobileWebViewController, and getTrackUrls accepts any
 * controller. The private loadRequest adds a VkDB cache keyed by the built request: the stored
 * result is emitted first, then the network result if its raw JSON changed. Batch writes build one
 * Observable per track and chain them with mergeBooleanObservable. The top-level extensions filter
 * lists after they are emitted.
 */
package io.landaria.player.vk.api

import io.landaria.player.Datas.json.LyricsData
import io.landaria.player.Helpers.actioncontroller.SingleActionListController
import io.landaria.player.Services.PlayingService
import io.landaria.player.vk.api.model.Feed
import io.landaria.player.vk.api.model.PagedItemsResponse
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.api.model.VkUrlHolder
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.data.VkTagData
import io.landaria.player.vk.fragments.LikeRepostInfo
import io.landaria.player.vk.helpers.VkDB
import io.landaria.player.vk.plugin.VkAudios
import io.landaria.player.vk.plugin.VkPlugin
import io.reactivex.Observable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Matches artistName or artist ignoring case; a null artist never matches by itself.
 */
fun Observable<List<VkAudio>>.filterAudios(
    query: String,
    maxCount: Int
): Observable<List<VkAudio>> {
    return filterObservableList({
        it.artistName.contains(query, true) ||
                it.artist?.contains(query, true) == true
    }, maxCount)
}

/**
 * Keeps source order and stops scanning after maxCount matches; with maxCount 2 and matches at
 * positions 1, 4 and 7, only positions 1 and 4 are returned. The size check runs after each add,
 * so a maxCount of 0 still admits the first match.
 */
fun <T> Observable<List<T>>.filterObservableList(
    filter: (T) -> Boolean,
    maxCount: Int
): Observable<List<T>> {
    val filtered: Observable<List<T>> = this.map {
        val sz = it.size
        val result = ArrayList<T>(Math.min(maxCount, sz))
        for (p in it) {
            if (filter(p)) {
                result.add(p)
                if (result.size >= maxCount) break
            }
        }
        result
    }
    return filtered
}
/**
 * Chains the observables so each is subscribed only after the previous one emits. After a false,
 * later ones still run but their values are mapped to false, so the result is true only if every
 * item emitted true: [true, false, true] gives false. An error anywhere ends the chain. An empty
 * list gives just(true), and a single item is returned unchanged.
 */
fun List<Observable<Boolean>>.mergeBooleanObservable(): Observable<Boolean> {
    if (size == 1) return this[0]

    var merged: Observable<Boolean>? = null

    for (c in this) {
        if (merged == null) {
            merged = c
        } else {
            val p = c
            merged = merged.flatMap { if (it) p else p.map(AlwaysFalse)}
        }
    }

    return merged ?: Observable.just(true)
}

/**
 * Null names never match; the default maxCount keeps every match.
 */
fun Observable<List<Profile>>.filterProfiles(
    query: String,
    maxCount: Int = Int.MAX_VALUE
): Observable<List<Profile>> {
    return filterObservableList({ it.name?.contains(query, true) == true }, maxCount)
}

object VkApi {

    // With useCache the cached response is emitted first; the network response
    // is then saved and emitted only if it differs from the cached one.
    private fun <T : Any> loadRequest(
        request: JsRequest,
        parser: (String) -> T,
        cacheKey: String? = null,
        useCache: Boolean = true
    ): Observable<T> {
        // The VkDB entry is keyed by the built request string, so calls with identical parameters
        // share one stored reply.
        val getCachedData = {
            VkDB.instance.getRequestData(request.build())
        }

        // In caching mode the block returns Unit when the fresh JSON equals the stored JSON; the
        // flatMap below turns that Unit into an empty stream, so an unchanged reply is not emitted
        // a second time.
        val block: (String) -> Any? = if (useCache) {
            { jsonData ->
                val savedData = getCachedData()
                // The stored copy is read before it is overwritten; in the reverse order the
                // comparison would always find equal data.
                VkDB.instance.saveRequest(request.build(), jsonData)

                if (savedData != jsonData) {
                    parser(jsonData)
                } else {
                    Unit
                }
            }
        } else {
            { jsonData ->
                parser(jsonData)
            }
        }

        // cacheKey is passed on to the controller and is separate from the VkDB entry, which is
        // keyed by the request.
        val netObservable = AbsWebViewController.instance.loadRequest(
            request,
            block,
            cacheKey
        )

        return if (useCache) {
            // An empty or missing cache emits nothing and completes, so the network value comes
            // first. If parser throws on stored JSON, the exception is sent as an error, which
            // ends the concat before any network value.
            val cachedSource = Observable.create<T> { emitter ->
                getCachedData().let { jsonData ->
                    if (!jsonData.isNullOrEmpty()) {
                        emitter.onNext(parser(jsonData))
                    }
                }
                emitter.onComplete()
            }

            // concat emits the cached value, if any, before any network value; a caller can
            // therefore receive two results for one call.
            Observable.concat(
                listOf(
                    cachedSource,
                    netObservable.flatMap { data ->
                        if (data is Unit) {
                            Observable.empty<T>()
                        } else {
                            Observable.just(data as T)
                        }
                    }
                )
            )
        } else {
            // Without caching the block never returns Unit, so the cast only restores the element
            // type.
            netObservable.map { it as T }
        }
    }

    /**
     * Reads response.<s> as a string; a missing response object or key throws JSONException.
     */
    private fun getResponseString(json: String, s: String): String {
        return JSONObject(json).getJSONObject("response").getString(s)
    }

    /**
     * Used by both setBroadcast and isBroadcast, so each reports the isBroadcast value found in
     * the server's reply.
     */
    private fun parseBooleanWrappedResponse(json: String): Boolean {
        return JSONObject(json).getJSONObject("response").getBoolean("isBroadcast")
    }

    /**
     * Reads one positional JSON array per track; the opt getters give default values for missing
     * slots, so a short entry still produces a VkAudio.
     */
    private fun audioFromPlaylistArray(array: JSONArray, index: Int): VkAudio {
        val item = array.getJSONArray(index)
        return VkAudio(
            item.optString(3),
            item.optLong(1),
            item.optLong(0),
            item.optString(4).trim(),
            null,
            item.optInt(5),
            0L,
            item.optString(2),
            null,
            1
        )
    }

    /**
     * Reads different slot positions than the playlist reader. getString and getLong throw on a
     * missing slot, which fails the parse of the whole list.
     */
    private fun audioFromUserArray(array: JSONArray, index: Int): VkAudio {
        val item = array.getJSONArray(index)
        return VkAudio(
            item.getString(6),
            item.getLong(1),
            item.getLong(0),
            item.getString(5).trim(),
            null,
            item.optInt(7),
            0L,
            item.optString(4),
            null,
            1
        )
    }

    /**
     * Not cached in VkDB; the user object is parsed with Moshi through wrappedParser, and a null
     * result throws.
     */
    fun getUserInfo(): Observable<Profile> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("user_getInfo"),
            wrappedParser(Profile::class.java, "user")
        )
    }

    /**
     * Cached in VkDB through loadRequest, so a subscriber may get the stored list and then a fresh
     * one if the reply changed.
     */
    fun getRecommendations(offset: Int): Observable<List<VkAudio>> {
        return loadRequest(
            JsRequest("audio_recomsBlock").also {
                it.setParams(offset)
            },
            { VkAudio.parseJsonListString(it) }
        )
    }

    fun getUserAllPlaylists(userId: Long): Observable<List<PlaylistVk>> {
        // This controller cache key is the same fixed string for every userId.
        val cacheKey = "vk_getWall"
        return loadRequest(
            JsRequest("playlist_getUserAllPlaylists").also {
                it.setParams(userId)
            },
            { PlaylistVk.parseAllPlaylistsVk(it) },
            cacheKey
        )
    }

    /**
     * Uses the mobile controller without the VkDB cache; each entry of the list array is read by
     * audioFromUserArray.
     */
    fun mGetUserList(userId: Long, offset: Int): Observable<List<VkAudio>> {
        return VkPlugin.vkMobileWebViewController.loadRequest(
            JsRequest("audio_getUserList_m").also {
                it.setParams(userId, offset)
            },
            { json ->
                JSONObject(json).getJSONArray("list").parseListWithIndex { index ->
                    audioFromUserArray(this, index)
                }
            }
        )
    }

    fun getTracksFromUser(
        userId: Long,
        offset: Int = 0,
        version: Int = 6100
    ): Observable<List<VkAudio>> {
        // Cached like getRecommendations; the controller key is fixed and ignores userId, offset
        // and version.
        val cacheKey = "user_getFriendsList"
        return loadRequest(
            JsRequest("audio_getUserList").also {
                it.setParams(userId, offset, version)
            },
            { VkAudio.parseJsonListString(it) },
            cacheKey
        )
    }

    /**
     * Sends the current account's userId with both ids; the reply body is ignored, so any
     * successful reply maps to true.
     */
    fun reorderAudios(replacedAudio: Long, afterReplaceAudio: Long): Observable<Boolean> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("audio_reorderAudios").also {
                it.setParams(
                    VkAccount.load().userId,
                    replacedAudio,
                    afterReplaceAudio
                )
            },
            { true }
        )
    }

    /**
     * Uses the mobile controller without the VkDB cache; count and a possibly null accessKey are
     * passed on as given.
     */
    fun mGetAudiosFromPlaylist(
        playlistId: Long,
        ownerId: Long,
        count: Int,
        accessKey: String?
    ): Observable<List<VkAudio>> {
        return VkPlugin.vkMobileWebViewController.loadRequest(
            JsRequest("playlist_getFullList_m").also {
                it.setParams(playlistId, ownerId, count, accessKey)
            },
            { json ->
                JSONObject(json).getJSONArray("list").parseListWithIndex { index ->
                    audioFromPlaylistArray(this, index)
                }
            }
        )
    }

    /**
     * Cached in VkDB; the two ids go through setParams and accessKey separately through
     * setEndParams.
     */
    fun getPlaylistVk(
        playlistId: Long,
        ownerId: Long,
        accessKey: String?
    ): Observable<PlaylistVk> {
        return loadRequest(
            JsRequest("playlist_getFullList").also {
                it.setParams(playlistId, ownerId)
                it.setEndParams(accessKey)
            },
            { json ->
                PlaylistVk.parsePlaylistVk(JSONObject(json))
            }
        )
    }

    /**
     * Sends the track's ownerId and audioId along with userId; the raw JSON goes to
     * parseUserPlaylistsVk.
     */
    fun getUserPlaylists(
        userId: Long,
        track: VkAudio
    ): Observable<List<PlaylistVk>> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("playlist_getUserPlaylists").also {
                it.setParams(
                    userId,
                    track.ownerId,
                    track.audioId
                )
            },
            { json ->
                PlaylistVk.parseUserPlaylistsVk(json)
            }
        )
    }

    /**
     * Bypasses the VkDB cache; only the caller's cacheKey is passed to the controller.
     */
    fun getFriends(
        userId: Long,
        cacheKey: String?
    ): Observable<List<Profile>> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("user_getFriendsList").also {
                it.setParams(userId)
            },
            { Profile.parseListFriends(it) },
            cacheKey
        )
    }

    /**
     * Fails at once, without sending a request, when editHash is null or empty.
     */
    fun addOtherPlaylistToMine(playlistVk: PlaylistVk): Observable<Boolean> {
        if (playlistVk.editHash.isNullOrEmpty()) {
            return Observable.error(IllegalStateException("hash is null"))
        }

        return AbsWebViewController.instance.loadRequest(
            JsRequest("playlist_follow").also {
                it.setParams(
                    playlistVk.ownerId,
                    playlistVk.id,
                    playlistVk.editHash
                )
            },
            { true }
        )
    }

    /**
     * The fourth parameter is always null; the reply is parsed as the renamed playlist.
     */
    fun renamePlaylist(
        playlistVk: PlaylistVk,
        newName: String
    ): Observable<PlaylistVk> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("playlist_renameList").also {
                it.setParams(
                    playlistVk.ownerId,
                    playlistVk.id,
                    newName,
                    null
                )
            },
            { PlaylistVk.fromJson(it) }
        )
    }

    /**
     * The audio is sent as ownerId_audioId, so owner 5 and audio 42 give 5_42.
     */
    fun broadcastVk(audio: VkAudio): Observable<Boolean> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("audio_status").also {
                it.setParams("${audio.ownerId}_${audio.audioId}")
            },
            { true }
        )
    }

    /**
     * Wraps the single track in a one-item list, so it goes through addToPlaylist's hash check and
     * request.
     */
    fun addTrackToPlaylist(
        track: VkAudio,
        playlistVk: PlaylistVk,
        force: Boolean
    ): Observable<Boolean> {
        return addToPlaylist(
            SingleActionListController.singletonList(track),
            playlistVk,
            force
        )
    }

    /**
     * The hash is the second slash-separated part of track.hash, so a/b/c gives b; if that part is
     * missing or empty, the call fails before any request.
     */
    fun setAudioTags(track: VkAudio, vkTagData: VkTagData): Observable<VkAudio> {
        val hash = track.hash?.split('/')?.getOrNull(1)
        if (hash.isNullOrEmpty()) {
            return Observable.error(IllegalStateException("hash is null"))
        }

        return AbsWebViewController.instance.loadRequest(
            JsRequest("audio_setAudioTags").also {
                it.setParams(
                    track.ownerId,
                    track.audioId,
                    hash,
                    vkTagData.artist,
                    vkTagData.title,
                    vkTagData.genreId,
                    vkTagData.lyrics,
                    vkTagData.privacy,
                    vkTagData.autocover
                )
            },
            { VkAudio.parseResponse(it)!! }
        )
    }

    /**
     * Creates a playlist owned by the current account; the third parameter is always an empty
     * string.
     */
    fun addPlaylist(name: String): Observable<PlaylistVk> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("playlist_addList").also {
                it.setParams(VkAccount.load().userId, name, "")
            },
            { PlaylistVk.fromJson(it) }
        )
    }

    /**
     * Searches only the current user's own tracks, filtered locally; the offset argument is passed
     * as maxCount and caps the number of matches. The result is cached through getTracksFromUser,
     * so it can emit twice.
     */
    fun searchTracks(query: String, offset: Int = Int.MAX_VALUE): Observable<List<VkAudio>> {
        return getTracksFromUser(VkAccount.load().userId)
            .filterAudios(query, offset)
    }

    /**
     * Cached in VkDB like getRecommendations.
     */
    fun searchGroups(
        query: String,
        offset: Int = 0,
        cacheKey: String? = null
    ): Observable<List<Profile>> {
        return loadRequest(
            JsRequest("vk_searchGroups").also {
                it.setParams(query, offset)
            },
            { Profile.parseListGroupsSearch(it) },
            cacheKey
        )
    }

    /**
     * Runs two requests in order on the subscribing thread, with blockingSubscribe waiting for
     * each one. publishBox yields a hash, which is then sent with vk_repost. An error from either
     * step is rethrown at the end. If publishBox succeeds but returns an empty value, no repost is
     * sent and result!! throws NullPointerException.
     */
    fun repost(
        objectId: String,
        audioId: Long,
        repostMessage: String,
        isAudio: Boolean,
        hash: String?
    ): Observable<LikeRepostInfo> {
        return Observable.fromCallable {
            var result: LikeRepostInfo? = null
            var exception: Throwable? = null
            var publishBoxJson: String? = null

            publishBox(
                objectId,
                isAudio,
                hash
            ).blockingSubscribe({
                publishBoxJson = it
            }, {
                exception = it
            })

            if (!publishBoxJson.isNullOrEmpty()) {
                AbsWebViewController.instance.loadRequest(
                    JsRequest("vk_repost").also {
                        it.setParams(
                            objectId,
                            repostMessage,
                            "",
                            audioId,
                            publishBoxJson,
                            hash,
                            if (isAudio) "wall" else ""
                        )
                    },
                    { data ->
                        LikeRepostInfo.parse(data)
                    }
                ).blockingSubscribe({
                    result = it
                }, {
                    exception = it
                })
            }

            if (exception != null) {
                throw exception!!
            }

            result!!
        }
    }

    /**
     * Any controller can be passed in; it defaults to the shared instance.
     */
    fun getTrackUrls(
        ids: String,
        webViewController: AbsWebViewController = AbsWebViewController.instance
    ): Observable<List<VkUrlHolder>> {
        return webViewController.loadRequest(
            JsRequest("playlist_getTracksUrl").also {
                it.setParams(ids)
            },
            { VkUrlHolder.parse(it) }
        )
    }

    fun savePlaylist(
        playlistName: String?,
        playlistVk: PlaylistVk,
        audios: List<VkAudio>
    ): Observable<Boolean> {
        // Joins each audio's genre with commas, with no trailing comma: genres 1, 5 and 9 give
        // 1,5,9.
        val descriptionBuilder = StringBuilder()
        for (audio in audios) {
            if (descriptionBuilder.isNotEmpty()) {
                descriptionBuilder.append(",")
            }
            descriptionBuilder.append(audio.genre)
        }

        return AbsWebViewController.instance.loadRequest(
            JsRequest("playlists_save").also {
                it.setParams(
                    playlistName,
                    playlistVk.ownerId,
                    playlistVk.title,
                    playlistVk.description ?: "",
                    playlistVk.id,
                    playlistVk.covers.lastIndex.let {
                        if (it >= 0) {
                            playlistVk.covers[0]
                        } else {
                            ""
                        }
                    },
                    descriptionBuilder.toString()
                )
            },
            { true }
        )
    }

    fun findLyrics(
        query: String,
        vkAudio: VkAudio
    ): Observable<List<LyricsData>> {
        // A lyricsId of 0 produces an empty stream without any request.
        if (vkAudio.lyricsId == 0L) {
            return Observable.empty()
        }

        // Uses the URL cached by the current VkAudios playlist when one exists, and otherwise the
        // track's genre value.
        val taskId = (PlayingService.audios as? VkAudios)?.getCachedUrl(vkAudio) ?: vkAudio.genre

        return AbsWebViewController.instance.loadRequest(
            JsRequest("audio_getLyrics").also {
                it.setParams(taskId, vkAudio.lyricsId, query)
            },
            { LyricsData.parseList(it) }
        )
    }

    /**
     * Bypasses the VkDB cache; only the caller's cacheKey goes to the controller.
     */
    fun searchGlobalAudio(
        query: String,
        cacheKey: String? = null
    ): Observable<List<VkAudio>> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("audio_searchTracks").also {
                it.setParams(query)
            },
            { VkAudio.parseJsonListString(it) },
            cacheKey
        )
    }

    /**
     * like is sent as 1 or 0; the reply is parsed into LikeRepostInfo.
     */
    fun likeUpdate(wallId: String, like: Boolean): Observable<LikeRepostInfo> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("wall_likeUpd").also {
                it.setParams(wallId, if (like) 1 else 0)
            },
            { LikeRepostInfo.parse(it) }
        )
    }

    fun publishBox(objectId: String, isAudio: Boolean, hash: String?): Observable<String> {
        // Audio objects read shHash from the response and all other objects read imHash.
        val responseKey = if (isAudio) {
            "shHash"
        } else {
            "imHash"
        }

        return AbsWebViewController.instance.loadRequest(
            JsRequest("vk_publishBox").also {
                it.setParams(objectId, hash)
            },
            { getResponseString(it, responseKey) }
        )
    }

    /**
     * If any track lacks a hash key, the whole batch fails before any request is built, even for
     * earlier tracks. Otherwise the requests run one after another, and an empty list yields true.
     */
    fun addToMyMusic(tracks: List<VkAudio>): Observable<Boolean> {
        val observables = mutableListOf<Observable<Boolean>>()
        for (track in tracks) {
            val hash = track.getHashKey()
            if (hash.isNullOrEmpty()) {
                return Observable.error(IllegalStateException("hash is null"))
            }

            observables.add(
                AbsWebViewController.instance.loadRequest(
                    JsRequest("audio_addAudio").also {
                        it.setParams(track.ownerId, track.audioId, hash)
                    },
                    { true }
                )
            )
        }
        return observables.mergeBooleanObservable()
    }

    fun addToPlaylist(
        tracks: List<VkAudio>,
        playlistVk: PlaylistVk,
        force: Boolean
    ): Observable<Boolean> {
        // editHash is required only when force is set; force itself goes out as 1 or 0.
        if (force && playlistVk.editHash.isNullOrEmpty()) {
            return Observable.error(IllegalStateException("hash is null"))
        }

        val observables = mutableListOf<Observable<Boolean>>()

        // Each track becomes its own request, chained in list order; an empty list yields true.
        for (track in tracks) {
            observables.add(
                AbsWebViewController.instance.loadRequest(
                    JsRequest("playlist_addAudio").also {
                        it.setParams(
                            VkAccount.load().userId,
                            track.ownerId,
                            playlistVk.id,
                            track.audioId,
                            playlistVk.editHash,
                            if (force) 1 else 0
                        )
                    },
                    { true }
                )
            )
        }

        return observables.mergeBooleanObservable()
    }

    /**
     * Bypasses the VkDB cache; the result is the isBroadcast value in the reply, not the status
     * that was sent.
     */
    fun setBroadcast(status: Boolean): Observable<Boolean> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("audio_toggle_status").also {
                it.setParams(status)
            },
            { parseBooleanWrappedResponse(it) }
        )
    }

    fun isBroadcast(): Observable<Boolean> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("isBroadcast"),
            { parseBooleanWrappedResponse(it) }
        )
    }

    fun getGroups(userId: Long, cacheKey: String?): Observable<List<Profile>> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("user_getGroupsList").also {
                it.setParams(userId)
            },
            { Profile.parseListGroups(it) },
            cacheKey
        )
    }

    /**
     * Sends only the ownerId and id; any successful reply maps to true.
     */
    fun deletePlaylist(playlistVk: PlaylistVk): Observable<Boolean> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("playlist_deleteList").also {
                it.setParams(
                    playlistVk.ownerId,
                    playlistVk.id
                )
            },
            { true }
        )
    }

    fun getAudioTags(track: VkAudio): Observable<VkTagData> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("audio_getAudioTags").also {
                it.setParams(
                    track.ownerId,
                    track.audioId
                )
            },
            { VkTagData.parse(it) }
        )
    }

    /**
     * offset is a string and is passed through unchanged; the reply is parsed as a feed page.
     */
    fun getLikesNewsFeed(offset: String): Observable<PagedItemsResponse<Feed>> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("user_getLikesNewsfeed").also {
                it.setParams(offset)
            },
            { Feed.parseFeedList(it) }
        )
    }

    /**
     * Cached in VkDB like searchGroups.
     */
    fun searchUsers(
        query: String,
        offset: Int = 0,
        cacheKey: String? = null
    ): Observable<List<Profile>> {
        return loadRequest(
            JsRequest("vk_searchUsers").also {
                it.setParams(query, offset)
            },
            { Profile.parseListUsersSearch(it) },
            cacheKey
        )
    }

    /**
     * Uses the fourth slash-separated part of track.hash, so a/b/c/d gives d. A track without it
     * fails the whole batch before any request is sent.
     */
    fun deleteFromMyMusic(tracks: List<VkAudio>): Observable<Boolean> {
        if (tracks.isEmpty()) {
            return Observable.just(true)
        }

        val observables = mutableListOf<Observable<Boolean>>()

        for (track in tracks) {
            val hash = track.hash?.split('/')?.getOrNull(3)
            if (hash.isNullOrEmpty()) {
                return Observable.error(IllegalStateException("hash is null"))
            }

            observables.add(
                AbsWebViewController.instance.loadRequest(
                    JsRequest("audio_deleteAudio").also {
                        it.setParams(track.ownerId, track.audioId, hash)
                    },
                    { true }
                )
            )
        }

        return observables.mergeBooleanObservable()
    }

    fun getWall(ownerId: Long, offset: String): Observable<PagedItemsResponse<Feed>> {
        // This controller cache key is the same fixed string for every owner and offset.
        val cacheKey = "audio_getUserList"
        return AbsWebViewController.instance.loadRequest(
            JsRequest("vk_getWall").also {
                it.setParams(ownerId, offset)
            },
            { Feed.parseFeedList(it) },
            cacheKey
        )
    }

    fun getNewsFeed(offset: String): Observable<PagedItemsResponse<Feed>> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("user_getNewsfeed").also {
                // The first parameter is always top; only the offset changes.
                it.setParams("top", offset)
            },
            { Feed.parseFeedList(it) }
        )
    }

    /**
     * Drops the first and last characters of the reply, so "abc" with its quotes becomes abc; a
     * reply shorter than two characters makes substring throw.
     */
    fun getUrl(url: String): Observable<String> {
        return AbsWebViewController.instance.loadRequest(
            JsRequest("getUrl").also {
                it.setParams(url)
            },
            { json ->
                json.substring(1, json.length - 1)
            }
        )
    }
}
