/*
 * Generic base that holds a list of items read from the JSON field named items.
 */
package io.landaria.player.vk.api.model

import com.squareup.moshi.Json

open class ItemsResponse<out T>(
        @Json(name = "items") val items: List<T>)
