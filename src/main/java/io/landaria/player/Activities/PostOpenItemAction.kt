/*
 * Clicks the install button at a list position, checking every 100 ms until that position has a
 * bound StoreEntryHolder.
 */
package io.landaria.player.Activities

class PostOpenItemAction(private val activity: StoreActivity) : (Int) -> Unit {

    override fun invoke(p1: Int) = postOpenItem(p1)

    fun postOpenItem(d: Int) {
        activity.recyclerView.postDelayed({
            val holderd = activity.recyclerView.findViewHolderForAdapterPosition(d) as? StoreActivity.StoreEntryHolder
            if (holderd != null) {
                holderd.textInstall.performClick()
            } else {
                // No holder is bound at that position yet, so the same check is scheduled again.
                postOpenItem(d)
            }
        }, 100)
    }
}
