/*
 * Wraps an OpenThemeItemAction as a no-argument callback that runs openThemeItem.
 */
package io.landaria.player.Activities

class InvokeStartAction(val startAct: OpenThemeItemAction) : () -> Unit {

    override fun invoke() = invokeStartAct()

    fun invokeStartAct() {
        startAct.openThemeItem()
    }
}
