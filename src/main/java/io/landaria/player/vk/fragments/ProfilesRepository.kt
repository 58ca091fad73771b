/*
 * Builds cached observables of VK profile lists. Groups and friends each pass a network observable
 * for the account loaded at call time, plus their own cache key, to loadCached, which hands them
 * to getFromNetOrCache.
 */
package io.landaria.player.vk.fragments

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.getFromNetOrCache
import io.landaria.player.Apis.writeReadPrefs
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.data.VkAccount

fun loadGroups(offset: Int = 0, reloadKey: String? = null): Observable<List<Profile>> {
    val loadFromStorage = VkApi.getGroups(VkAccount.load().userId, reloadKey)

    // The offset is only forwarded to the cache call, while reloadKey goes to the network request.
    return loadCached("groups_vk_1", loadFromStorage, offset)
}

/**
 * The user's friends, cached like the groups.
 */
fun getFriendsVkObservable(offset: Int = 0, reloadKey: String? = null): Observable<List<Profile>> =
        loadCached("friends_vk_1", VkApi.getFriends(VkAccount.load().userId, reloadKey), offset)

fun loadCached(
        key: String,
        netObservable: Observable<List<Profile>>,
        offset: Int
): Observable<List<Profile>> {
    // Types.newParameterizedType supplies the List<Profile> type that erasure hides, so Moshi can
    // read and write the cached list.
    val adapter: JsonAdapter<List<Profile>> =
            LandariaApi.moshi.adapter(Types.newParameterizedType(List::class.java, Profile::class.java))
    return getFromNetOrCache(netObservable, key, writeReadPrefs, offset, adapter)
}
