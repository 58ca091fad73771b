/*
 * Moves the activity's top content offset and reports the change through the scroll sender, tagged
 * with this updater's id.
 */
package io.landaria.player

class TopContentOffsetUpdater(
    private val activity: MainActivity,
    private val scrollChangeSender: (Int, Int, Int, Int, Boolean) -> Unit,
    private val id: Int
) : (Int, Boolean) -> Unit {

    override fun invoke(dest: Int, animate: Boolean) {
        updateTopOffset(dest, animate)
    }

    fun updateTopOffset(dest: Int, animate: Boolean = false) {
        if (dest != activity.topOffset) {
            // A direct, unanimated move cancels any running offset animation, so the two cannot
            // fight.
            if (!animate) {
                activity.topOffsetAnimator?.cancel()
            }

            // Computed before the margin refresh, from the offset in place at this point.
            val delta = dest - activity.topOffset

            activity.refreshActionBarMarginToContent(dest)

            // The third value is the distance left to the bottom: action bar 56 and dest 20 give
            // 36. The animate flag goes out as the fromUser argument.
            scrollChangeSender(id, dest, activity.actionBarSize - dest, delta, animate)
        }
    }
}
