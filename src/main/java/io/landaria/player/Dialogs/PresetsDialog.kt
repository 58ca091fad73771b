/*
 * A dialog that lists the presets returned by AppHolder as radio rows, with the row at the passed
 * position marked. Tapping a row marks it, reports the preset and its position to PresetListener,
 * and dismisses the dialog. Tapping the close icon on a non-standard preset tells the listener
 * about the deletion and removes the preset from the list. Before that, it shifts or clears the
 * selected index so it still points at the same preset. The adapter collects the radio drawables'
 * content layers so later theme color changes can retint them.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import com.landaria.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.BaseListAdapter
import io.landaria.player.Datas.PresetData
import io.landaria.player.Helpers.AppHolder
import io.landaria.player.Utils.ResourceUtils

class PresetsDialog : BaseColoredDialog(), AdapterView.OnItemClickListener {
    private var listView: ListView? = null
    private var listener: PresetListener? = null
    /**
     * A value of -1 means no preset is selected; the adapter uses it after the selected preset is
     * deleted, and onActivityCreated skips scrolling for it.
     */
    private var selectedPosition: Int = 0
    private var adapter: PresetsAdapter? = null

    override val layoutId: Int
        get() = R.layout.layout_presets_dialog

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        adapter?.applyColorFilter(colorFilter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.textTitle)!!.setText(R.string.presets)
        listView = view.findViewById(R.id.listView)
        // The adapter removes deleted presets from this same list object, and onItemClick reads
        // the chosen preset from it.
        val presets = AppHolder.getInstance().readPresets()
        adapter = PresetsAdapter(activity!!, presets, selectedPosition)
        listView!!.adapter = adapter
        listView!!.onItemClickListener = this
    }

    fun setListener(listener: PresetListener) {
        this.listener = listener
    }

    interface PresetListener {
        fun onPresetSelected(preset: PresetData, position: Int)
        fun onPresetDeleted(name: String)
        fun onSelectionShifted(position: Int)
        fun onSelectionCleared()
    }

    private class ViewHolder(root: View) {
        val radioButton: RadioButton = root.findViewById(R.id.radioPreset)!!
        val textView: TextView = root.findViewById(R.id.textItem)!!
        val closeButton: ImageView = root.findViewById(R.id.imageClose)!!
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (selectedPosition != -1) {
            // Scrolls the list so the preselected preset is visible when the dialog opens.
            listView!!.setSelection(selectedPosition)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must exist, so the dialog has to be built through create.
        selectedPosition = arguments!!.getInt(KEY_POSITION)
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
        // The row is marked before the listener runs and the dialog is dismissed.
        adapter!!.setSelectedPosition(position)
        val data = adapter!!.list[position]
        listener?.onPresetSelected(data, position)
        // Allows the dismissal to go through even if the host has already saved its state.
        dismissAllowingStateLoss()
    }


    /**
     * Inner so that delete clicks can reach the dialog's listener field directly.
     */
    private inner class PresetsAdapter(c: Context,
                                       private val presets: ArrayList<PresetData>,
                                       private var selected: Int) : BaseListAdapter(c), View.OnClickListener {
        private val selectedBackgroundResId: Int = ResourceUtils.resolveAttributeResourceId(com.landaria.player.R.attr.listSelectorColoredBackground, c)
        private val useColorFilter: Boolean = ResourceUtils.resolveBooleanAttr(com.landaria.player.R.attr.needBackgroundColorFilter, context)
        /**
         * Stays null unless the theme asks for tinted radio buttons; otherwise it gathers the
         * content layer of every row inflated so far, for applyColorFilter.
         */
        private var radioDrawables: MutableList<Drawable?>? = null

        init {
            if (ResourceUtils.resolveBooleanAttr(com.landaria.player.R.attr.tintRadioButtons, context)) {
                radioDrawables = ArrayList()
            }
        }

        fun setSelectedPosition(selectedPosition: Int) {
            this.selected = selectedPosition
            notifyDataSetChanged()
        }

        fun applyColorFilter(filter: ColorFilter?) {
            if (radioDrawables != null) {
                for (drawable in radioDrawables!!) {
                    drawable?.colorFilter = filter
                }
            }
        }

        override fun getCount(): Int {
            return presets.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val radioButton: Drawable
            val item: PresetData = presets[position]
            val view: View
            val holder: ViewHolder
            // A new row is inflated only when there is no recycled view, so the radio drawable is
            // resolved and registered once per inflated row.
            if (convertView == null) {
                view = inflate(R.layout.item_spinneritem_delete, parent)
                holder = ViewHolder(view)
                radioButton = ResourceUtils.resolveDrawable(com.landaria.player.R.attr.listDeleteRadioButton, context)!!
                holder.radioButton.buttonDrawable = radioButton
                // Only layered drawables are tinted: their content layer gets the current filter
                // at once and is remembered for later filter changes.
                if (radioDrawables != null && radioButton is LayerDrawable) {
                    val drawable = radioButton.findDrawableByLayerId(android.R.id.content)
                    drawable.colorFilter = AbsMainActivity.colorFilter
                    radioDrawables!!.add(drawable)
                }
                view.tag = holder
            } else {
                view = convertView
                holder = view.tag as ViewHolder
            }
            holder.textView.text = item.name

            // Both branches set every state, because a recycled row still carries the look of the
            // preset it showed before.
            if (position == selected) {
                val background = context.resources.getDrawable(selectedBackgroundResId)
                if (useColorFilter) {
                    background.colorFilter = AbsMainActivity.colorFilter
                }
                view.setBackgroundDrawable(background)
                holder.radioButton.isChecked = true
                view.isActivated = true
                holder.closeButton.isActivated = true
            } else {
                view.setBackgroundDrawable(null)
                holder.radioButton.isChecked = false
                view.isActivated = false
                holder.closeButton.isActivated = false
            }
            // Standard presets get no close button and so can never be deleted.
            if (item.isStandart) {
                holder.closeButton.visibility = View.GONE
            } else {
                holder.closeButton.visibility = View.VISIBLE
                holder.closeButton.alpha = 0.5f
                // The position travels in the tag to onClick and is rebound on each getView, so it
                // stays correct after rows above are removed.
                holder.closeButton.tag = position
                holder.closeButton.setOnClickListener(this)
            }

            return view
        }

        val list: ArrayList<PresetData>
            get() = presets

        /**
         * Keeps the selection pointing at the same preset. With selected 3, deleting 1 gives
         * selected 2 and onSelectionShifted(2); deleting 3 gives -1 and onSelectionCleared();
         * deleting 5 leaves it unchanged.
         */
        override fun onClick(v: View) {
            val pos = v.tag as Int
            if (pos < selected) {
                selected--
                listener?.onSelectionShifted(selected)
            } else if (pos == selected) {
                selected = -1
                listener?.onSelectionCleared()
            }
            // The listener is told before removal, while the name can still be read at pos.
            listener?.onPresetDeleted(presets[pos].name!!)
            presets.removeAt(pos)
            notifyDataSetChanged()
        }
    }

    companion object {
        private var KEY_POSITION = "pos"

        fun create(position: Int): PresetsDialog {
            val dialog = PresetsDialog()
            val arguments = Bundle()
            arguments.putInt(KEY_POSITION, position)
            dialog.arguments = arguments
            return dialog
        }
    }
}
