/*
 * Contract for a search result entry: count and description are required, while titleStream,
 * subtitle and name have defaults.
 */
package io.landaria.player.Datas

import io.reactivex.Observable

interface SearchItem {

    val count: Int

    val titleStream: Observable<String>
        get() = Observable.just("")

    val subtitle: String?
        get() = null

    val name: String?
        get() = null

    val description: String?
}
