/*
 * Holds a named store link parsed by Moshi, with an optional promo URL and link.
 */
package io.landaria.player.Apis.models

import com.squareup.moshi.Json

class StoreLink(
        @field:Json(name = "name") val name: String,
        @field:Json(name = "promo") val promo: LocalizedUrl?,
        @field:Json(name = "link") val link: String?)
