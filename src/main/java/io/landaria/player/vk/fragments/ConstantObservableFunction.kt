/*
 * Ignores its Unit input and returns the same feed-page Observable every time, so each Unit signal
 * maps onto one fixed source stream.
 */
package io.landaria.player.vk.fragments

import io.reactivex.Observable
import io.reactivex.functions.Function
import io.landaria.player.vk.api.model.Feed
import io.landaria.player.vk.api.model.PagedItemsResponse

internal class ConstantObservableFunction(private val source: Observable<PagedItemsResponse<Feed>>) :
        Function<Unit, Observable<PagedItemsResponse<Feed>>> {
    override fun apply(it: Unit): Observable<PagedItemsResponse<Feed>> {
        return source
    }
}
