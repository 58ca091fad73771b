/*
 * Each progress callback that passes the checks below starts one new broadcast request for the
 * current track, so requests repeat with every update while a VK track plays.
 */
package io.landaria.player.vk.plugin

import io.reactivex.schedulers.Schedulers
import io.landaria.player.App
import io.landaria.player.Services.PlayingService
import io.landaria.player.Services.ReporterGroup
import io.landaria.player.Utils.subscribeLoggingErrors
import io.landaria.player.vk.api.VkApi
import io.landaria.player.vk.api.model.VkAudio
import io.landaria.player.vk.data.VkAccount

// Sends the currently playing VK track to the VK broadcast while broadcasting is enabled
class VkBroadcastPlaybackListener :
        ReporterGroup.NoOpReporter() {

    override fun onProgressUpdate(isPlaying: Boolean, duration: Int, bufferPercent: Int, bitrate: Int, sampleRate: Int) {
        if (isVkBroadcastEnabled && VkAccount.load().isAuthorized) {
            if (PlayingService.isStopped && PlayingService.isQueueEnded) return

            // Stops when indexTrack points past the queue, e.g. index 3 in a three-track queue.
            if (PlayingService.audios.size() <= PlayingService.indexTrack) return

            val audio = PlayingService.currentAudio
            if (audio is VkAudio) {
                // The request is built on App.handler and subscribed on the io scheduler, and its
                // errors are only logged.
                App.handler.post {
                    VkApi.broadcastVk(audio)
                            .subscribeOn(Schedulers.io())
                            .subscribeLoggingErrors()
                }
            }
        }
    }
}
