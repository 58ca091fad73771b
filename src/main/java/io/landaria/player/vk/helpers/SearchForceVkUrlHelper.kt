/*
 * Resolves a fresh playable URL for a VK audio by pushing a batch of tracks into the user's
 * "recently listened" playlist and reading that playlist back, so that each track's URL can be
 * cached. The cache key is built from artist, title and duration. getUrlData picks the batch,
 * either from recentAudios or from the caller's list. prepareTempUrls then runs find playlist →
 * load it → save missing tracks → load tracks → cache URLs. The Ref carries the playlist from
 * PlaylistUrlLoader to TrackListLoader, so that order is required. addRecentAudio feeds
 * recentAudios, and removeAudios prunes tracks once they are cached.
 */
package io.landaria.player.vk.helpers

import io.landaria.player.Utils.checkUrl
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Function
import io.marketing.dialogs.DialogUtils
import io.landaria.player.App
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.PlaylistVk
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkAccount
import io.landaria.player.vk.data.VkAudioSource
import java.util.Collections
import kotlin.jvm.internal.Ref
import kotlin.math.min

class SearchForceVkUrlHelper {

    private val recentAudios = Collections.synchronizedList(mutableListOf<VkAudio>())
    private val tempUrls = mutableMapOf<String, String>()

    // не больше 40 песен начиная с index, без отфильтрованных
    private fun pageAudios(audios: List<VkAudio>, index: Int, filter: ((VkAudio) -> Boolean)?): List<VkAudio>? {
        val size = audios.size
        if (index < 0 || size <= index) return null
        var list = audios
        if (list.size >= 40) list = list.subList(index, min(index + 40, list.size))

        if (filter != null) {
            list = list.filterNot(filter)
        }

        return list.subList(0, min(40, list.size))
    }

    fun getUrlData(
        audio: VkAudio, audios: List<VkAudio>? = null, index: Int? = null, isFast: Boolean = false,
        checkIgnoreAction: ((VkAudio) -> Boolean)? = null
    ): Observable<VkAudioSource> {
        val tempUrl = getTempUrl(audio)
        AppLogger.warn("\n#SearchForceVkUrl tempUrl[${makeAudioKey(audio)}] = $tempUrl, isFast = $isFast")

        // A network search runs only when nothing is cached for this key and isFast is false.
        val obs: Observable<String> = if (tempUrl == null && !isFast) {
            var audiosList: List<VkAudio> = recentAudios
            var needFilter = false

            // The caller's list is used only when the audio is not already queued in recentAudios;
            // in that case already-cached tracks are skipped.
            if (audios != null && !audiosList.contains(audio)) {
                audiosList = audios
                needFilter = true
            }

            AppLogger.warn("#SearchForceVkUrl start search: isNeedFilter = $needFilter, checkIgnoreAction = $checkIgnoreAction")

            // A true result excludes the track: the ignore check is tried first, then the cached
            // check when needFilter is set.
            val filter: ((VkAudio) -> Boolean)? = if (checkIgnoreAction != null || needFilter) {
                {
                    val res = checkIgnoreAction?.invoke(it) ?: false
                    if (res) res else (needFilter && isCached(it))
                }
            } else null

            // For recentAudios the caller's index is ignored and indexOf is used. A missing audio
            // (-1) or an empty page falls back to the audio alone, so the list is never empty.
            val list =
                pageAudios(audiosList, (if (audios == null || needFilter) index else null) ?: audiosList.indexOf(audio), filter)
                    ?.takeIf { it.isNotEmpty() } ?: listOf(audio)

            AppLogger.warn("#SearchForceVkUrl" +
                    " sourceAudios.size = ${audiosList.size}, processedAudios.size = ${list.size}")

            prepareTempUrls(list)
                .map {
                    removeAudios(list)
                    // Reads the entry just stored by saveTempUrlList; a track not found in the
                    // playlist reads back as an empty string.
                    getTempUrl(audio)!!
                }
        } else {
            // When isFast is set and nothing is cached, the empty string reaches UrlRefresher and
            // fails the chain.
            Observable.just(tempUrl ?: "")
        }
        // A cached URL is never returned as is: it is always passed to VkApi.getUrl first.
        return obs
                .flatMap(UrlRefresher(audio))
                .map(UrlResultMapper(audio))
    }

    private fun prepareTempUrls(list: List<VkAudio>): Observable<Unit> {
        // Shared holder for the playlist, set by PlaylistUrlLoader and read by TrackListLoader.
        val ref = Ref.ObjectRef<PlaylistVk?>()
            .apply {
                element = null
            }
        // list[0] is safe because getUrlData always passes a non-empty list.
        return findPlaylist(list[0])
            .compose(PlaylistUrlLoader(ref))
            .flatMap { playlist ->
                val needSave = if (list.isNotEmpty()) {
                    // если хотя бы 1 песню искомой playlist нельзя найти - добавляем всё в плэйлист
                    !list.all { a ->
                        val key = makeAudioKey(a)
                        playlist.tracks!!.any { t ->
                            makeAudioKey(t) == key
                        }
                    }
                } else false

                val saveObs = if (!needSave) {
                    Observable.just(true)
                } else {
                    // Saves the whole batch, not just the missing tracks, using the edit hash of
                    // the fetched playlist.
                    VkApi.savePlaylist(playlist.editHash, ref.element!!, list)
                }
                saveObs
            }
            .compose(TrackListLoader(ref))
            .map { saveTempUrlList(it) }
    }

    /**
     * A "not found" entry is stored as "", which is non-null, so such tracks also count as cached.
     */
    private fun isCached(audio: VkAudio) = getTempUrl(audio) != null || audio.isUnplayable == true

    private fun findPlaylist(audio: VkAudio): Observable<PlaylistVk> {
        return VkApi.getUserPlaylists(VkAccount.load().userId, audio)
                .flatMap(RecentPlaylistFinder)
    }

    private fun removeAudios(list: List<VkAudio>) {
        val sizeBeforeRemove = recentAudios.size
        val toRemove = list
            .filter { getTempUrl(it) != null }
        // Tracks whose lookup found nothing still have a cache entry and are removed too.
        recentAudios.removeAll(toRemove)
        AppLogger.warn("#SearchForceVkUrl removeAudios: before remove = $sizeBeforeRemove, after remove = ${recentAudios.size}")
    }

    fun addRecentAudio(audio: VkAudio) {
        if (!recentAudios.contains(audio) && !isCached(audio)) {
            // Evicts the oldest entry once the list is over 200, which keeps it at no more than
            // 201 items.
            if (recentAudios.size > 200) {
                recentAudios.removeAt(0)
            }
            recentAudios.add(audio)
        }
    }

    // для песни, которую не удалось найти, возвращается пустая строка
    private fun getTempUrl(audio: VkAudio) = tempUrls[makeAudioKey(audio)]?.let {
        // Sentinel written by saveTempUrlList. Here null means never looked up, while "" means
        // looked up and not found.
        val t = "mp3_file_was_not_found"
        if (it == t) "" else it
    }

    // key определяется по имени исполнителя и названию песни, также учитывается продолжительность
    private fun makeAudioKey(audio: VkAudio): String {
        // Example: artist "A ", title "B", 215 s gives "A_B_215". A null title becomes the text
        // "null".
        return (audio.artistName.trim() + "_" + audio.artistTitle?.trim() + "_" + audio.durationSec)
    }

    /**
     * Later saves for the same key overwrite earlier ones.
     */
    fun saveTempUrlList(audios: List<VkAudio>) = audios.forEach {
        val oldUrl = it.oldUrl
        val url = if (oldUrl.isNullOrBlank()) "mp3_file_was_not_found" else oldUrl
        tempUrls[makeAudioKey(it)] = url
        AppLogger.warn("#SearchForceVkUrl save tempUrlList[${makeAudioKey(it)}] = $url")
    }

    private class PlaylistUrlLoader(private val ref: Ref.ObjectRef<PlaylistVk?>) : ObservableTransformer<PlaylistVk, PlaylistVk> {
        override fun apply(upstream: Observable<PlaylistVk>): ObservableSource<PlaylistVk> {
            // Stores the found playlist before fetching its full data, so later steps use its id,
            // owner and edit hash.
            return upstream.flatMap { playlist ->
                ref.element = playlist
                VkApi.getPlaylistVk(playlist.id, playlist.ownerId, playlist.editHash)
            }
        }
    }

    private class TrackListLoader(private val ref: Ref.ObjectRef<PlaylistVk?>) : ObservableTransformer<Boolean, List<VkAudio>> {
        /**
         * The upstream Boolean is ignored; all tracks are read from offset 0 of the playlist held
         * in ref.
         */
        override fun apply(upstream: Observable<Boolean>) = upstream.flatMap {
            val playlist = ref.element!!
            VkApi.mGetAudiosFromPlaylist(playlist.id, playlist.ownerId, 0, playlist.editHash)
        }
    }

    private class UrlRefresher(private val audio: VkAudio) : Function<String, Observable<String>> {
        override fun apply(t: String): Observable<String> {
            // An empty string here means the URL is unknown, because of a fast call or a track not
            // found.
            if (t.isEmpty()) throw Exception("oldUrl is null $audio")
            return VkApi.getUrl(t)
        }
    }

    private class UrlResultMapper(private val audio: VkAudio) : Function<String, VkAudioSource> {
        override fun apply(t: String): VkAudioSource {
            AppLogger.warn("#SearchForceVkUrl resultUrl = $t")
            checkUrl(t)
            return VkAudioSource(t, audio, true)
        }
    }

    // ищем плэйлист недавно прослушанных по сохранённому id или названию, иначе создаём его
    private object RecentPlaylistFinder : Function<List<PlaylistVk>, Observable<PlaylistVk>> {
        /**
         * A stored id of 0 means no id has been saved; the title match accepts either language
         * variant, ignoring case and surrounding spaces.
         */
        override fun apply(list: List<PlaylistVk>): Observable<PlaylistVk> {
            val prefs = App.preferences
            val playlistId = prefs.getLong("recentlyListenedVk", 0L)

            val recentlyListenedStr = "Недавно прослушанные"
            val recentlyListened = "Listened recently"

            val pls = list.firstOrNull {
                (it.id != 0L && it.id == playlistId) ||
                        it.title.trim().equals(recentlyListened, true) ||
                        it.title.trim().equals(recentlyListenedStr, true)
            }

            AppLogger.warn("hls: get user pls id = $playlistId, pls = $pls, list = $list")
            // No match creates the playlist, titled by whether the UI language is Cyrillic, and
            // RecentPlaylistSaver stores its id.
            return if (pls == null) {
                val title = if (DialogUtils.getCyrillicLanguages().contains(PrefFragment.getLanguageCode()))
                    recentlyListenedStr else recentlyListened
                VkApi.addPlaylist(title)
                    .map(RecentPlaylistSaver)
            } else {
                // The id is stored only if none was stored before; a playlist matched by title
                // does not replace an existing stored id.
                if (playlistId == 0L) prefs.edit().putLong("recentlyListenedVk", pls.id).apply()
                Observable.just(pls)
            }
        }
    }

    private object RecentPlaylistSaver : Function<PlaylistVk, PlaylistVk> {
        override fun apply(playlist: PlaylistVk): PlaylistVk {
            // Later lookups can then match this playlist by id instead of by title.
            App.preferences.edit().putLong("recentlyListenedVk", playlist.id).apply()
            AppLogger.warn("hls: added pls ${playlist.id}")
            return playlist
        }
    }

}
