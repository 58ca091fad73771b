/*
 * Single-choice preference list dialog built on BasePrefListDialog. The FACTORY functions pack the
 * entries, default position and title into the arguments Bundle, optionally with a preference key,
 * a checkbox label and extra checkbox text. onViewCreated unpacks these into a PrefListAdapter
 * and, when requested, an extra checkbox inserted below the list. Tapping a row either goes to the
 * item interceptor or stores the choice under the key, and always dismisses; the confirm button
 * instead stores only the checkbox states. For key "k" the stored entries are "k_pos", "k",
 * "k_check" and "k_check_add".
 */
package io.landaria.player.Dialogs

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.LinearLayout
import io.landaria.player.AbsMainActivity
import io.landaria.player.Adapters.BaseListAdapter
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils

class PrefDialog : BasePrefListDialog() {
    private var adapter: PrefListAdapter? = null
    /**
     * Run after dismiss from onClick only; row taps never call it.
     */
    private var confirmListener: (() -> Unit)? = null
    /**
     * Returning true keeps a tapped position from being written to preferences; the dialog still
     * closes.
     */
    private var itemInterceptor: ((position: Int) -> Boolean)? = null
    private var prefKey: String? = null
    private var additionalCheckBox: CheckBox? = null

    /**
     * Dereferences prefKey, so it needs a dialog made by createWithCheckbox and prefKey already
     * read in onViewCreated.
     */
    override val isCheckedByDefault: Boolean
        get() = App.preferences.getBoolean("${prefKey!!}_check", false)

    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        adapter?.applyColorFilter(filter)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read before super.onViewCreated so prefKey is already set if the base setup queries
        // isCheckedByDefault.
        prefKey = arguments!!.getString(keyArgName)
        super.onViewCreated(view, savedInstanceState)
        adapter = PrefListAdapter(activity!!, arguments!!.getInt(KEYS.defPosKey),
                arguments!!.getStringArray(KEYS.datasKey)!!)
        listView.adapter = adapter

        // 0 means no extra checkbox, which is what is read back when createWithCheckbox was given
        // null; otherwise it is a string resource passed to setText.
        val checkboxResId = arguments!!.getInt("additionalCheckbox", 0)
        if (checkboxResId != 0) {
            val checkBoxContainer = view.findViewById<LinearLayout>(R.id.linearRoot)!!
            val checkLayout = LayoutInflater.from(
                    requireActivity()).inflate(R.layout.layout_checkbox, checkBoxContainer,
                    false) as CheckBox
            checkLayout.setText(checkboxResId)
            val indicatorWidth = ResourceUtils.resolveDimenPixelSize(R.attr.textListDividerPadding, requireActivity())
            checkLayout.isChecked = App.preferences.getBoolean("${prefKey!!}_check_add", false)
            checkLayout.buttonDrawable = loadCheckDrawable()
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            val basePadLeft = checkBoxContainer.findViewById<LinearLayout>(R.id.linearCheck)!!.paddingLeft
            // The left margin lines the box up with the main checkbox row plus the indicator
            // width, e.g. 16px padding and a 24px indicator give 40px; top and bottom are 12dp and
            // 5dp.
            lp.setMargins(basePadLeft + indicatorWidth, ResourceUtils.dpToPxInt(12), indicatorWidth, ResourceUtils.dpToPxInt(5))
            // The extra checkbox goes directly below the list
            checkBoxContainer.addView(checkLayout, checkBoxContainer.indexOfChild(listView) + 1, lp)
            additionalCheckBox = checkLayout
        }
    }

    fun setConfirmListener(listener: (() -> Unit)?) {
        confirmListener = listener
    }

    fun setItemInterceptor(l: ((Int) -> Boolean)?) {
        itemInterceptor = l
    }

    override fun onClick(v: View) {
        // Stores the main checkbox under "<key>_check" whatever the list selection is; the extra
        // checkbox exists only when configured and goes to "<key>_check_add".
        App.preferences.edit().putBoolean("${prefKey!!}_check", checkBox.isChecked).apply()
        additionalCheckBox?.let {
            App.preferences.edit().putBoolean("${prefKey!!}_check_add", it.isChecked).apply()
        }
        dismiss()
        confirmListener?.invoke()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The highlight moves even when the interceptor consumes the click.
        adapter!!.setSelectedPosition(position)
        // The interceptor may consume the click; otherwise the selection is stored
        if (itemInterceptor?.invoke(position) == true) {

        } else {
            // Without a key (a dialog from create) nothing is stored.
            prefKey?.let {
                // The inner apply is Kotlin's scope function on the editor, adding the optional
                // checkbox value; the trailing apply() is the editor's asynchronous commit.
                // Example: with key "k", tapping row 2 of entries [a, b, c] stores k_pos=2 and
                // k="c".
                App.preferences.edit().putInt("${it}_pos", position).putString(it,
                        adapter!!.getDatas()[position]).apply {
                    if (isCheckBoxShown) putBoolean("${it}_check", checkBox.isChecked)
                }.apply()
            }

        }
        dismiss()
    }

    /**
     * Renders the entries as check rows and highlights only selectedPosition, which starts at the
     * default position from the arguments.
     */
    private class PrefListAdapter(c: Context,
                                  private var selectedPosition: Int,
                                  private val datas: Array<String>) : BaseListAdapter(c) {
        private val checkedDrawableRes: Int = ResourceUtils.resolveAttributeResourceId(R.attr.selectorControlGroupChild, c)
        private val tintDrawables = ResourceUtils.resolveBooleanAttr(R.attr.selectorControlGroupChildTinted, c)
        /**
         * Only allocated under a colored theme; holds the content layer of each row's check
         * drawable so applyColorFilter can retint rows already on screen.
         */
        private var drawables: MutableList<Drawable>? = null

        init {
            if (ResourceUtils.resolveBooleanAttr(R.attr.colored_theme, c)) {
                drawables = ArrayList()
            }
        }

        override fun getCount(): Int {
            return datas.size
        }

        fun setSelectedPosition(i: Int) {
            selectedPosition = i
            notifyDataSetChanged()
        }

        fun applyColorFilter(filter: ColorFilter?) {
            drawables?.forEach {
                it.colorFilter = filter
            }
        }

        override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup): View {
            val v: View
            val holder: CheckViewHolder
            if (convertView == null) {
                v = inflateView(R.layout.layout_item_check, viewGroup)
                v.findViewById<View>(R.id.imageClose)!!.visibility = View.GONE
                holder = CheckViewHolder(v)
                val radioDrawable = ResourceUtils.resolveDrawable(R.attr.cbStyle, context)
                holder.compoundButton.buttonDrawable = radioDrawable
                // Runs only for freshly inflated rows, so each row's drawable is registered once;
                // recycled views reuse their holder.
                if (drawables != null && radioDrawable is LayerDrawable) {
                    val drawable = radioDrawable.findDrawableByLayerId(android.R.id.content)
                    drawable.colorFilter = AbsMainActivity.colorFilter
                    drawables!!.add(drawable)
                }
                v.tag = holder
            } else {
                v = convertView
                holder = convertView.tag as CheckViewHolder
            }
            holder.labelView.text = datas[i]

            // Both branches reset the background, checked and activated state because a recycled
            // row may have been the previously selected one.
            if (i == selectedPosition) {
                val drawable = context.resources.getDrawable(checkedDrawableRes)
                if (tintDrawables) {
                    drawable.colorFilter = AbsMainActivity.colorFilter
                }

                holder.compoundButton.isChecked = true
                v.setBackgroundDrawable(drawable)
                v.isActivated = true
            } else {
                v.setBackgroundDrawable(null)
                holder.compoundButton.isChecked = false
                v.isActivated = false
            }

            return v
        }

        fun getDatas(): Array<String> {
            return datas
        }
    }

    companion object FACTORY {
        /**
         * Bundle key for the preference key; absent when the dialog comes from create.
         */
        private val keyArgName = "key"

        private fun buildArgs(defaultPos: Int, datas: Array<String>, title: String?): Bundle {
            val args = Bundle()
            args.putStringArray(KEYS.datasKey, datas)
            args.putInt(KEYS.defPosKey, defaultPos)
            args.putString(KEYS.titleKey, title)
            return args
        }

        fun create(defaultPos: Int, datas: Array<String>, title: String): PrefDialog {
            val dialog = PrefDialog()
            dialog.arguments = buildArgs(defaultPos, datas, title)
            return dialog
        }

        /**
         * additionalCheckbox is a string resource id; it is only put in the Bundle when non-null.
         */
        fun createWithCheckbox(defaultPos: Int, datas: Array<String>, title: String, key: String,
                               checkBox: String, additionalCheckbox: Int? = null): PrefDialog {
            val dialog = PrefDialog()
            val args = buildArgs(defaultPos, datas, title)
            args.putString(PrefDialog.keyArgName, key)
            args.putString(KEYS.checkboxKey, checkBox)
            additionalCheckbox?.let {
                args.putInt("additionalCheckbox", it)
            }
            dialog.arguments = args
            return dialog
        }
    }
}
