/*
 * No-op RxJava error consumer that silently drops any Throwable.
 */
package io.landaria.player.vk.api

import io.reactivex.functions.Consumer

internal object IgnoreError : Consumer<Throwable> {

    override fun accept(t: Throwable?) {
        //do nothing
    }

}
