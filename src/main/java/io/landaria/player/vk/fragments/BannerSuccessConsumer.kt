/*
 * Delivers a loaded banner through the shared AsyncSubject by emitting it and then completing the
 * subject.
 */
package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.reactivex.subjects.AsyncSubject
import io.landaria.player.Helpers.ad.AdController

internal class BannerSuccessConsumer(private val subject: AsyncSubject<AdController.DialogAdBanner>) : Consumer<AdController.DialogAdBanner> {
    override fun accept(banner: AdController.DialogAdBanner) {
        subject.onNext(banner)
        // An AsyncSubject only emits its last value when it completes, so without this call
        // subscribers would never receive the banner.
        subject.onComplete()
    }
}
