/*
 * Takes the URL string out of the wrapper that CoverApi2.getCoverUrl receives.
 */
package io.landaria.player.Apis

import io.reactivex.functions.Function
import io.landaria.player.Apis.models.ResponseWrapper

object CoverSearchUrlMapper : Function<ResponseWrapper<String>, String> {
    override fun apply(p1: ResponseWrapper<String>): String = p1.data
}
