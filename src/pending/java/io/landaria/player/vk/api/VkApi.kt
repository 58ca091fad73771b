package io.landaria.player.vk.api

import io.reactivex.Observable
import io.landaria.player.vk.api.model.Profile
import io.landaria.player.vk.api.model.VkAudio

fun Observable<List<VkAudio>>.filterAudios(
    query: String,
    maxCount: Int
): Observable<List<VkAudio>> {
    return filterObservableList({
        it.artistName.contains(query, true) ||
                it.artist?.contains(query, true) == true
    }, maxCount)
}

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

    return merged!!
}

fun Observable<List<Profile>>.filterProfiles(
    query: String,
    maxCount: Int = Int.MAX_VALUE
): Observable<List<Profile>> {
    return filterObservableList({ it.name?.contains(query, true) == true }, maxCount)
}
