/*
 * Adds a total count, a string offset for the next page and a raw JSON string to the items
 * wrapper.
 */
package io.landaria.player.vk.api.model

import com.squareup.moshi.Json

class PagedItemsResponse<out T>(

        @Json(name = "count_all") var totalCount: Int,
        @Json(name = "nextOffset") var nextOffset: String,
        items: List<T>,
        val jsonData: String): ItemsResponse<T>(items)
