/*
 * Builds a new PartDataReceiver bound to this adapter each time it is invoked.
 */
package io.landaria.player.vk.fragments

internal class PartDataReceiverProvider(val adapter: NewsVkFragment.NewsVkAdapter): () -> PartDataReceiver {
    override fun invoke(): PartDataReceiver {
        return PartDataReceiver(this)
    }
}
