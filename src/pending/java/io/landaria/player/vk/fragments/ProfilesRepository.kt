package io.landaria.player.vk.fragments

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.properties
import io.landaria.player.Apis.writeReadPrefsLazy
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.data.VkAccount

/**
 * offset 0 reads from the start; reloadKey goes only to the network request.
 */
fun loadGroups(offset: Int = 0, reloadKey: String? = null): Observable<List<Profile>> {
    val loadFromStorage = VkApi.getGroups(VkAccount.instance.userId, reloadKey)

    return loadCached("groups_vk_1", loadFromStorage, offset)
}

fun loadCached(
        key: String,
        netObservable: Observable<List<Profile>>,
        offset: Int
): Observable<List<Profile>> {
    // Moshi needs the parameterized type because List<Profile> loses its element type at runtime.
    val adapter: JsonAdapter<List<Profile>> =
            LandariaApi.moshi.adapter(Types.newParameterizedType(List::class.java, Profile::class.java))
    return writeReadPrefsLazy(netObservable, key, properties, offset, adapter)
}
