/*
 * A confirmation dialog configured entirely through its arguments Bundle: the factory packs the
 * key, title, callback id, subtitle, checkbox text and checkbox default, then onCreate and
 * onViewCreated read them back. When a key is present, the checkbox shows and writes the boolean
 * preference stored under that key in App.preferences. Pressing the confirm button passes the
 * stored callback id to the function given to setCallback, then dismisses. showOnce uses that same
 * preference to skip the dialog entirely.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils

class SureDialog : BaseColoredDialog(), View.OnClickListener {
    private var callback: ((Int) -> Unit)? = null
    var key: String? = null
        private set
    private lateinit var buttonSure: View
    private var checkBoxLayer: Drawable? = null
    lateinit var checkBox: CheckBox
    private var callbackId: Int = 0

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_sure_fixed_width)

    override val layoutId: Int
        get() = R.layout.dialog_sure

    /**
     * The button background is tinted only in the colored theme, and the checkbox only when
     * onViewCreated found a tintable layer.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        if (coloredTheme) {
            (buttonSure.background as Drawable).colorFilter = filter
        }
        if (checkBoxLayer != null) {
            checkBoxLayer!!.colorFilter = filter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkBox = view.findViewById(R.id.checkBox)!!
        // INVISIBLE rather than GONE keeps the checkbox's space in the layout.
        if (key == null) {
            checkBox.visibility = View.INVISIBLE
        } else {
            // The stored value wins, and defaultCheckboxValue applies only while nothing is stored
            // under the key; each toggle is written immediately with apply.
            checkBox.isChecked = App.preferences.getBoolean(key, arguments!!.getBoolean("defaultCheckboxValue"))
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                App.preferences.edit().putBoolean(key, isChecked).apply()
            }
            val backgroundDrawable =
                ResourceUtils.resolveDrawable(R.attr.chk_note_checked2, context!!)
            checkBox.buttonDrawable = backgroundDrawable
            // Only a LayerDrawable has the layer to tint; otherwise checkBoxLayer stays null and
            // onColorFilterChanged skips it.
            if (backgroundDrawable is LayerDrawable) {
                checkBoxLayer = backgroundDrawable.findDrawableByLayerId(R.id.layer)
            }
        }
        buttonSure = view.findViewById(R.id.buttonSure)!!
        buttonSure.setOnClickListener(this)
        val textTitle: TextView = view.findViewById(R.id.tvTitle)!!
        val textSubTitle: TextView = view.findViewById(R.id.tvSubtitle)!!
        val title = arguments!!.getString("title")
        // With a title, the subtitle gets 0 dp of extra top padding; without one, the title is
        // removed and the subtitle gets 6 dp top and 0 bottom padding.
        if (title != null) {
            textTitle.text = title
            ViewUtils.addPaddingTop(textSubTitle, ResourceUtils.dpToPxInt(0))
        } else {
            textTitle.visibility = View.GONE
            textSubTitle.setPadding(
                textSubTitle.paddingLeft,
                ResourceUtils.dpToPxInt(6),
                textSubTitle.paddingRight,
                0
            )
        }
        val subTitle = arguments!!.getString("subtitle")
        if (subTitle != null) {
            textSubTitle.text = subTitle
        }

        val checkboxText = arguments?.getString("checkboxText")
        // A null or empty checkboxText keeps whatever text the layout gives the checkbox.
        if (!checkboxText.isNullOrEmpty()) {
            checkBox.text = checkboxText
        }
    }

    fun setCallback(callback: ((Int) -> Unit)?) {
        this.callback = callback
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Read here because onViewCreated branches on key; arguments!! throws if the dialog was
        // built without arguments.
        key = arguments!!.getString("key")
        callbackId = arguments!!.getInt("callback")
    }

    override fun onClick(v: View) {
        // The callback lives only in this instance, not in the arguments, so a dialog recreated by
        // the fragment manager has none until setCallback is called again.
        callback?.invoke(callbackId)

        dismiss()
    }

    companion object FACTORY {
        /**
         * callback is an int id handed back to the callback function on confirm, not a function
         * itself.
         */
        fun create(
            key: String,
            title: String?,
            callback: Int,
            checkboxText: String? = null,
            subtitle: String? = null,
            defaultCheckboxValue: Boolean = false
        ): SureDialog {
            val dialog = SureDialog()
            val args = Bundle()
            args.putString("key", key)
            args.putString("title", title)
            args.putInt("callback", callback)
            args.putString("checkboxText", checkboxText)
            args.putString("subtitle", subtitle)
            args.putBoolean("defaultCheckboxValue", defaultCheckboxValue)
            dialog.arguments = args
            return dialog
        }

        //покажет диалог только если key пуст
        fun showOnce(
            action: ((Int) -> Unit),
            fragment: Fragment,
            key: String,
            title: String,
            callback: Int = 0
        ) {
            // If the preference is already true, the action runs at once with the id; otherwise
            // the dialog's checkbox writes that same key, so ticking it skips the dialog on later
            // calls.
            if (App.preferences.getBoolean(key, false)) action(callback)
            else {
                val dialog = create(key, title, callback)
                dialog.setCallback(action)
                dialog.isCancelable = true
                dialog.show(fragment.fragmentManager!!, "SureDialog")
            }
        }
    }
}
