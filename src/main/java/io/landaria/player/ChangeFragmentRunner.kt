/*
 * Lets the fragment change from ChangeFragmentActionCallback run as a Runnable.
 */
package io.landaria.player

class ChangeFragmentRunner(private val action: ChangeFragmentActionCallback) : Runnable {

    override fun run() {
        action.applyFragmentChange()
    }
}
