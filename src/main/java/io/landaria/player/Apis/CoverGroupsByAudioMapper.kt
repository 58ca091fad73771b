/*
 * Unwraps the cover group list from a response wrapper; CoverApi2.getCoverGroupsByAudio applies it
 * to its search result.
 */
package io.landaria.player.Apis

import io.reactivex.functions.Function
import io.landaria.player.Apis.models.CoverGroup
import io.landaria.player.Apis.models.ResponseWrapper

object CoverGroupsByAudioMapper : Function<ResponseWrapper<List<CoverGroup>>, List<CoverGroup>> {
    override fun apply(p1: ResponseWrapper<List<CoverGroup>>): List<CoverGroup> = p1.data
}
