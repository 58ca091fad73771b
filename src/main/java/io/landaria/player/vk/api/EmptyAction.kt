/*
 * No-op RxJava Action for subscribers that ignore completion.
 */
package io.landaria.player.vk.api

import io.reactivex.functions.Action

internal object EmptyAction : Action {

    override fun run() {
        //do nothing
    }

}
