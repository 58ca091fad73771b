/*
 * Adapter for one plain audio list with no folder rows. It changes only how row views are built:
 * each row inflates a layout resolved from a theme attribute into a ViewHolder, whose image
 * hierarchy is then set up.
 */
package io.landaria.player.Adapters

import android.content.Context
import android.view.ViewGroup

import io.landaria.player.Datas.main.AbsAudios
import io.landaria.player.Helpers.actioncontroller.SingleActionListController
import io.landaria.player.Utils.ResourceUtils

class SingleListAdapter(
        list: AbsAudios<*>,
        context: Context,
        controller: SingleActionListController<*>
) : ListAudioAdapter(list, context, controller, null) {

    override fun createViewHolder(position: Int, parent: ViewGroup): AbsAudiosAdapter.ViewHolder {
        val holder = AbsAudiosAdapter.ViewHolder(inflate(
                ResourceUtils.resolveAttributeResourceId(2130772411, context),
                parent), false)
        setupImageHierarchy(holder)
        return holder
    }
}
