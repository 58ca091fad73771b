/*
 * Provides a base for list-style preference dialogs: a titled ListView with an optional checkbox
 * row, driven by arguments stored under the KEYS companion keys. onViewCreated reads the title and
 * checkbox label from the arguments, fills the views, and registers the dialog as the item-click
 * and container-click listener; subclasses fill the list and handle the clicks. Drawables that
 * should follow the theme colour are gathered in tintableDrawables, and each one gets the filter
 * whenever onColorFilterChanged fires.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.LayoutRes
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils

abstract class BasePrefListDialog : BaseColoredDialog(), AdapterView.OnItemClickListener, View.OnClickListener {

    protected lateinit var listView: ListView
    protected lateinit var checkBox: CheckBox
    private var checkContainer: View? = null
    private var showCheckBox: Boolean = false
    /**
     * Grows as drawables are registered; nothing here removes entries.
     */
    private val tintableDrawables: ArrayList<Drawable> = ArrayList()

    /**
     * A fixed width from resources, which onStart in BaseDialog clamps against the screen width.
     */
    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_width)

    @get:LayoutRes
    override val layoutId: Int
        get() = R.layout.dialog_base_listview

    protected abstract val isCheckedByDefault: Boolean

    protected val isCheckBoxShown: Boolean
        get() = showCheckBox

    /**
     * Only the checkMark layer of a LayerDrawable is registered for tinting; other drawable types
     * are returned untinted. The theme attribute must resolve, or the non-null assertion throws.
     */
    fun loadCheckDrawable(): Drawable {
        with(ResourceUtils.resolveDrawable(R.attr.checkDrawable, context!!)!!) {
            if (this is LayerDrawable) {
                tintableDrawables.add(findDrawableByLayerId(R.id.checkMark))
            }
            return this
        }
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        for (drawable in tintableDrawables) {
            drawable.colorFilter = filter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments!!
        val titleTv = view.findViewById<View>(R.id.tvTitle) as TextView
        titleTv.text = args.getString(titleKey)

        // The checkbox row appears only when a label string is in the arguments. Otherwise
        // checkBox stays uninitialized, so subclasses should consult isCheckBoxShown before
        // touching it.
        args.getString(checkboxKey).also {
            showCheckBox = it != null
            if (it != null) {
                checkBox = view.findViewById(R.id.checkBox)!!
                checkBox.text = it
                checkBox.isChecked = isCheckedByDefault
                checkContainer = view.findViewById(R.id.checkContainer)
                checkContainer?.setOnClickListener(this)
                // The container background joins the tinted set only under a coloured theme, and
                // only when it has a background.
                if (coloredTheme) {
                    checkContainer?.background?.also {
                        tintableDrawables.add(checkContainer!!.background)
                    }
                }

                checkBox.setButtonDrawable(loadCheckDrawable())

            } else {
                view.findViewById<View>(R.id.linearCheck)!!.visibility = View.GONE
            }
        }

        listView = view.findViewById<View>(R.id.listView) as ListView
        listView.onItemClickListener = this
    }

    /**
     * Caches the two child views of a checkable list row, so an adapter looks them up once per row
     * view.
     */
    class CheckViewHolder(root: View) {
        val compoundButton = root.findViewById<View>(R.id.compoundButton) as CompoundButton
        val labelView = root.findViewById<View>(R.id.labelView) as TextView
    }

    /**
     * Argument keys shared by subclasses and by callers that build the Bundle; the setters are
     * private, so outside code can only read them.
     */
    companion object KEYS {

        var defPosKey = "def_pos"
            private set
        var datasKey = "datas"
            private set
        var titleKey = "title"
            private set
        var checkboxKey = "checkbox"
            private set
    }
}
