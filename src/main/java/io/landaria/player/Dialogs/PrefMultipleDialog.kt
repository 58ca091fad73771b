/*
 * Multi-choice preference list dialog on BasePrefListDialog. onViewCreated builds a
 * CheckableAdapter over the entries and the BooleanArray default selection from the arguments; row
 * taps flip entries of that array in place. The confirm button hands the same array and the
 * checkbox value to the selection listener and dismisses, but only when at least one entry is
 * selected. Otherwise it shows a toast and stays open.
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import io.landaria.player.Adapters.BaseListAdapter
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ToastHelper

class PrefMultipleDialog : BasePrefListDialog() {
    override val layoutId: Int
        get() = R.layout.layout_list_dialog_multiple

    override val isCheckedByDefault: Boolean
        get() = arguments!!.getBoolean(CHECKBOX_KEY2)

    /**
     * Assigned in onViewCreated; onClick and onItemClick read it, so they rely on the view having
     * been created.
     */
    protected lateinit var adapter: CheckableAdapter
    private var selectionListener: ((selectedItems: BooleanArray, checkBoxValue: Boolean) -> Unit)? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = CheckableAdapter(activity!!, arguments!!.getBooleanArray(KEYS.defPosKey)!!, arguments!!.getStringArray(KEYS.datasKey)!!)
        listView.adapter = adapter
    }

    fun setSelectionListener(l: ((selectedItems: BooleanArray, checkBoxValue: Boolean) -> Unit)?) {
        selectionListener = l
    }

    override fun onClick(v: View) {
        if (SelectionValidator.hasAnySelected(adapter.selected)) {
            // The checkbox value is false whenever the checkbox is hidden. Example: selected
            // [true, false, true] with a hidden checkbox calls the listener with that array and
            // false.
            selectionListener?.invoke(adapter.selected, isCheckBoxShown && checkBox.isChecked)
            dismiss()
        } else {
            // The two strings are joined with no separator.
            ToastHelper.showText(getString(R.string.empty_selection) + getString(R.string.empty_selection_subtitle))
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        adapter.toggle(position)
    }

    interface SelectionMarker {
        fun onClickPref(pos: BooleanArray, reset: Boolean)
    }

    protected inner class CheckableAdapter(context: Context, val selected: BooleanArray, private val datas: Array<String>) : BaseListAdapter(context) {

        /**
         * Mutates the shared array directly, so it is also what onClick later passes out.
         */
        fun toggle(i: Int) {
            selected[i] = !selected[i]
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return datas.size
        }

        override fun getItem(i: Int): Any? {
            return null
        }

        override fun getItemId(i: Int): Long {
            return 0
        }

        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View {
            val v: View
            val holder: CheckViewHolder
            if (convertView == null) {
                v = inflateView(R.layout.layout_item_check, viewGroup)
                v.findViewById<View>(R.id.imageClose)!!.visibility = View.GONE
                holder = CheckViewHolder(v)
                v.tag = holder
                holder.compoundButton.setButtonDrawable(ResourceUtils.resolveAttributeResourceId(R.attr.cbMultiselectStyle, context))
            } else {
                v = convertView
                holder = convertView.tag as CheckViewHolder
            }
            holder.labelView.text = datas[i]
            // Clears any listener before setting the checked state so the programmatic update
            // reports nothing.
            holder.compoundButton.setOnCheckedChangeListener(null)
            holder.compoundButton.isChecked = selected[i]
            return v
        }
    }

    companion object SelectionValidator {
        private val CHECKBOX_KEY2 = "checkbox_value"

        /**
         * True if at least one element is true; an empty array gives false, so a dialog with no
         * entries can never confirm.
         */
        fun hasAnySelected(selected: BooleanArray): Boolean {
            return selected.any { it }
        }
    }


}
