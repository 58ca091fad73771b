/*
 * Success consumer for remote saves that discards the emitted VkAudio and has no effect.
 */
package io.landaria.player.Dialogs

import io.reactivex.functions.Consumer
import io.landaria.player.vk.api.model.VkAudio

object RemoteSaveSuccessConsumer : Consumer<VkAudio> {
    override fun accept(t: VkAudio?) {}
}
