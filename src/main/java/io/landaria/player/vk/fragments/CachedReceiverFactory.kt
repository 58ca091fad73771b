/*
 * Builds a fresh CachedReceiver bound to the given fragment on each invocation.
 */
package io.landaria.player.vk.fragments

class CachedReceiverFactory(private val fragment: NewsVkFragment) : () -> CachedReceiver {
    override fun invoke(): CachedReceiver = CachedReceiver(fragment)
}
