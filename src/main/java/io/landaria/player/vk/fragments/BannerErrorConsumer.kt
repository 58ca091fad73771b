/*
 * Passes a banner-loading error on to the shared AsyncSubject, so that its subscribers get onError
 * instead of a banner.
 */
package io.landaria.player.vk.fragments

import io.reactivex.functions.Consumer
import io.reactivex.subjects.AsyncSubject
import io.landaria.player.Helpers.ad.AdController

internal class BannerErrorConsumer(private val subject: AsyncSubject<AdController.DialogAdBanner>) : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        subject.onError(throwable)
    }
}
