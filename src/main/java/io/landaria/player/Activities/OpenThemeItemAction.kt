/*
 * Finds the store entry whose id matches the name, ignoring case. It then either triggers that
 * entry's install button in the list or opens its detail screen. A name with no match does
 * nothing.
 */
package io.landaria.player.Activities

import android.content.Intent
import io.landaria.player.Helpers.AppLogger

class OpenThemeItemAction(val activity: StoreActivity,
                          val name: String,
                          private val apply: Boolean,
                          private val click: PostOpenItemAction,
                          private val code: String?) : () -> Unit {

    override fun invoke() = openThemeItem()

    fun openThemeItem() {
        val themeName = name
        val data = activity.storeData!!.entries.firstOrNull { it.id.equals(themeName, true) }
        val appliedRightNow = data?.isCurrentTheme
        AppLogger.warn("open theme found item = $data, appliedRightNow = $appliedRightNow")
        if (data != null) {

            if (apply) {

                if (data.isCurrentTheme) return

                // The index is looked up when the action runs, so a deferred run scrolls to the
                // entry's position at that moment.
                val openItemAction = {
                    val d = activity.storeData!!.entries.indexOf(data)
                    activity.recyclerView.scrollToPosition(d)
                    click.postOpenItem(d)
                }
                // A paid entry with no purchase state yet is parked in sealAction instead of being
                // clicked now.
                if (data.type == "paid") {
                    if (activity.purchaseStates.get(data.id) != null) {
                        openItemAction()
                    } else {
                        activity.sealAction = openItemAction
                    }
                } else
                    openItemAction()
            } else
                activity.startActivityForResult(Intent(activity, StoreEntryActivity::class.java)
                        .putExtra("icon", data).apply {
                            // The code is forwarded only for a paid, unpurchased entry, and only
                            // if it is longer than 10 characters. A code of exactly 10 characters
                            // is dropped.
                            if (code != null && code.length > 10 && data.type == "paid" && !data.isPurchased) {
                                putExtra("code", code)
                            }
                        }, 270)


        }
    }

}
