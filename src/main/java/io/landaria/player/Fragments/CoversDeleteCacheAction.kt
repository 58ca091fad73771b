/*
 * Rx Action that hands CoversDeleteCacheCallback to App.coverImageTagManager.doWhenAllCoverNotRead
 * with the flag true.
 */
package io.landaria.player.Fragments

import io.reactivex.functions.Action
import io.landaria.player.App

class CoversDeleteCacheAction : Action {
    override fun run() {
        App.coverImageTagManager.doWhenAllCoverNotRead(true, CoversDeleteCacheCallback)
    }
}
