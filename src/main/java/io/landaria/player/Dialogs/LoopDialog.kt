/*
 * Lists the loop modes held in a shared static list and highlights the row equal to
 * PlayingService.loop. A tap passes that row's mode to PlayingService.changeLoop and dismisses the
 * dialog. Loop.shouldUseNextList decides whether every row is usable. When it is false, rows for
 * "next" actions are dimmed, isEnabled rejects positions past Loop.default's ordinal, and an
 * explanatory label is inserted. LoopRange fields are reused here: start holds an icon attribute,
 * end the title string and step an optional subtitle string.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.graphics.ColorFilter
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.SimpleListAdapter
import io.landaria.player.Datas.models.LoopRange
import io.landaria.player.Datas.enums.Loop
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Utils.ResourceUtils
import android.widget.ImageView

class LoopDialog : BaseColoredDialog(), AdapterView.OnItemClickListener {
    /**
     * Stays null until onViewCreated, which is why onColorFilterChanged checks it.
     */
    private var adapter: LoopAdapter? = null

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_list_width)

    override val layoutId: Int
        get() = R.layout.dialog_loop

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        if (adapter != null) {
            // Rebinding the rows makes getView read AbsMainActivity.colorFilter again, so tints
            // follow the new filter.
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once per view creation, and used both for the adapter and for whether the info
        // label is added.
        val useNext = Loop.shouldUseNextList
        val listView = view.findViewById<ListView>(R.id.loop_list)
        adapter = LoopAdapter(activity!!, useNext)
        listView.adapter = adapter
        listView.onItemClickListener = this
        listView.setPadding(0, ResourceUtils.dpToPxInt(8), 0, 0)
        val container = view.findViewById<ViewGroup>(R.id.container)
        container.setPadding(0, 0, 0, ResourceUtils.dpToPxInt(12))
        val title = view.findViewById<TextView>(R.id.title)
        title.setText(R.string.choose_loop_type)
        if (!useNext) {
            val infoLabel = TextView(activity)
            infoLabel.setTextColor(ResourceUtils.resolveColor(R.attr.textSecondColor, activity!!))
            infoLabel.setText(R.string.description_enable_pro)
            infoLabel.gravity = Gravity.CENTER_VERTICAL
            infoLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val padding = ResourceUtils.dpToPxInt(16)
            val padding2 = ResourceUtils.dpToPxInt(5)
            val padding3 = ResourceUtils.dpToPxInt(10)
            infoLabel.setPadding(padding, padding3, padding, padding2)
            // Inserted as the third child of the container, with MATCH_PARENT width (-1) and
            // WRAP_CONTENT height (-2).
            container.addView(infoLabel, 2, ViewGroup.LayoutParams(-1, -2))
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // position indexes the same companion list the adapter was built from, so rows and modes
        // line up.
        PlayingService.changeLoop(items[position].loop)
        dismiss()
    }

    private class LoopAdapter internal constructor(
        context: Context,
        private val allItemsEnabled: Boolean
    ) : SimpleListAdapter<LoopRange>(context, items) {
        /**
         * These theme values are resolved once, when the adapter is built, and reused for every
         * row.
         */
        private val selectedBackground: Int = ResourceUtils.resolveAttributeResourceId(R.attr.playlist_current_item, context)
        private val tintIcons: Boolean = ResourceUtils.resolveBooleanAttr(R.attr.tintPlaylistIcons, context)
        private val tintActiveIcon: Boolean = ResourceUtils.resolveBooleanAttr(R.attr.tintActiveIcon, context)

        override fun areAllItemsEnabled(): Boolean {
            return allItemsEnabled
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            var convertView = view
            // The ViewHolder constructor stores itself as the row's tag, so a recycled row gets
            // its holder back from the tag.
            if (convertView == null) {
                convertView = inflateView(R.layout.item_profile, parent)
                holder = ViewHolder(convertView)
            } else {
                holder = convertView.tag as ViewHolder
            }

            val range = getItemAt(position)
            // Dimmed when this loop mode is not available
            val isNextAction = range.loop.isNextAction && !allItemsEnabled
            val current = range.loop == PlayingService.loop
            // Every row except Loop.No gets the active-icon tint when the theme asks for it.
            if (tintActiveIcon && range.loop != Loop.No) {
                holder.iconView.setColorFilter(AbsMainActivity.colorFilter)
            }
            val alpha: Float
            // The current mode always gets the selected background, the activated state and full
            // alpha, even if it is an unavailable "next" action.
            if (current) {
                val drawable = context.resources.getDrawable(selectedBackground)
                if (tintIcons) {
                    drawable.setColorFilter(AbsMainActivity.colorFilter)
                }
                convertView!!.background = drawable
                convertView.isActivated = true
                alpha = 1f
            } else {
                // For example, a NextList row that is neither current nor allowed is drawn at
                // alpha 0.6.
                alpha = if (isNextAction) disabledAlpha else 1f
                convertView!!.background = null
                convertView.isActivated = false
            }
            convertView.alpha = alpha
            holder.iconView.setImageResource(ResourceUtils.resolveAttributeResourceId(range.start, context))
            holder.titleView.setText(range.end)
            // A step of 0 means the row has no subtitle, as for the first three entries.
            if (range.step == 0) {
                holder.subtitleView.visibility = View.GONE
                holder.subtitleView.text = null
            } else {
                holder.subtitleView.setText(range.step)
                holder.subtitleView.visibility = View.VISIBLE
            }
            return convertView
        }

        override fun isEnabled(position: Int): Boolean {
            // When not all items are enabled, position p is selectable only if p is at most
            // Loop.default's ordinal.
            return allItemsEnabled || position <= Loop.default.ordinal
        }
    }

    /**
     * The views of an item_profile row; it is kept as the row's tag.
     */
    private class ViewHolder(view: View) {
        val iconView: ImageView = view.findViewById(R.id.icon)
        val titleView: TextView = view.findViewById(R.id.textTitle)
        val subtitleView: TextView = view.findViewById(R.id.textSubTitle)

        init {
            view.tag = this
        }
    }

    companion object {
        /**
         * Shared by every dialog instance and filled once in init. The order of entries defines
         * the row positions.
         */
        private val items = ArrayList<LoopRange>()
        /**
         * Alpha for unavailable "next" rows that are not the current mode.
         */
        private var disabledAlpha = 0.6f

        /**
         * Each entry holds the mode, an icon attribute, a title string and a subtitle string, or 0
         * for no subtitle. The two "next" modes come last.
         */
        init {
            var curRes = R.string.loop_none
            items.add(LoopRange(Loop.No, R.attr.loop_none, curRes, 0))
            val changeTrackRes = R.attr.loop_track
            val startRes1 = R.string.loop_change_track
            items.add(LoopRange(Loop.List, changeTrackRes, startRes1, 0))
            items.add(LoopRange(Loop.Track, R.attr.loop_one, R.string.loop_repeat, 0))
            items.add(
                LoopRange(Loop.NextStop,
                    R.attr.loop_list_stop,
                    R.string.loop_next_stop,
                    R.string.loop_next_stop_step)
            )
            items.add(
                LoopRange(Loop.NextList,
                    R.attr.loop_list,
                    R.string.loop_next_list,
                    R.string.loop_next_list_step)
            )
        }
    }
}
