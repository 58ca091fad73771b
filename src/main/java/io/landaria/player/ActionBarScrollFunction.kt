/*
 * Forwards scroll reports to the activity's scroll listener. The class fits the five-argument
 * function type that TopContentOffsetUpdater takes as its scroll sender, and each call passes all
 * five values through unchanged.
 */
package io.landaria.player

class ActionBarScrollFunction(
    private val receiver: MainActivity.ActionBarScrollListener
) : (Int, Int, Int, Int, Boolean) -> Unit {

    override fun invoke(scrollId: Int, topOffset: Int, offsetToBottom: Int, newTopOffset: Int, fromUser: Boolean) {
        sendActionBarScroll(scrollId, topOffset, offsetToBottom, newTopOffset, fromUser)
    }

    fun sendActionBarScroll(
        scrollId: Int,
        topOffset: Int,
        offsetToBottom: Int,
        newTopOffset: Int,
        fromUser: Boolean
    ) {
        receiver.onContentScrolled(scrollId, topOffset, offsetToBottom, newTopOffset, fromUser)
    }
}
