/*
 * Shows a simple alert dialog whose layout, subtitle, button text and title visibility come from
 * fragment arguments written by the newInstance factories. onCreate reads the layout id,
 * onViewCreated binds the texts and click handlers, and onClick reports the choice through the
 * listeners and then dismisses. Button backgrounds follow the host's color filter when the theme
 * is colored.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import io.landaria.player.Fragments.putArgs
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.ViewUtils

open class AlertDialog : BaseColoredDialog(), View.OnClickListener {

    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_width)

    /**
     * Filled from the "layoutId" argument in onCreate, which runs before onViewCreated, so every
     * instance needs that argument; both factories supply it.
     */
    override var layoutId: Int = 0
        protected set

    /**
     * Stays null when the arguments lack "showLeftButton", as with the second factory; the
     * null-safe tint below then skips it.
     */
    private var leftButton: View? = null
    private lateinit var buttonSure: Button
    private var cancelListener: (() -> Unit)? = null
    var resultListener: ((Int) -> Unit)? = null

    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)
        // coloredTheme is set in the superclass onViewCreated; buttonSure is lateinit, so this
        // must not run before onViewCreated has assigned it.
        if (coloredTheme == true) {
            buttonSure.background.colorFilter = filter
            leftButton?.background?.colorFilter = filter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val arguments = arguments!!
        val textSubTitle = view.findViewById<TextView>(R.id.tvSubTitle)
        // A string resource id under "subtitle" wins over literal text under "subtitleText"; with
        // neither key the layout's own text stays.
        if (arguments.containsKey("subtitle")) {
            textSubTitle.setText(arguments.getInt("subtitle"))
        } else if (arguments.containsKey("subtitleText")) {
            textSubTitle.text = arguments.getString("subtitleText")
        }

        if (arguments.containsKey("showLeftButton")) {
            val showLeftButton = arguments.getBoolean("showLeftButton")
            leftButton = view.findViewById(R.id.lin_cancel)
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            leftButton!!.visibility = if (showLeftButton) View.VISIBLE else View.INVISIBLE
            leftButton!!.setOnClickListener(this)
        }
        buttonSure = view.findViewById(R.id.buttonSure)
        if (arguments.containsKey("rightButtonResId")) {
            buttonSure.setText(arguments.getInt("rightButtonResId"))
        }
        // The default true means a missing "showTitle" key keeps the title; when it is hidden, the
        // subtitle gets 18 dp of extra top padding instead.
        if (!arguments.getBoolean("showTitle", true)) {
            view.findViewById<View>(R.id.textTitle).visibility = View.GONE
            ViewUtils.addPaddingTop(textSubTitle, ResourceUtils.dpToPxInt(18))
        }

        buttonSure.setOnClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments!!
        layoutId = args.getInt("layoutId")
    }

    override fun onClick(v: View) {
        // The confirm button reports result 0; either way the dialog is dismissed after the
        // listener runs.
        when (v.id) {
            R.id.buttonSure -> resultListener?.invoke(0)
            R.id.lin_cancel -> cancelListener?.invoke()
        }
        dismiss()
    }

    companion object {
        fun newInstance(subtitleResId: Int, showLeftButton: Boolean, rightButtonTextId: Int = 0, showTitle: Boolean = true): AlertDialog {

            val dialog = AlertDialog()
            dialog.putArgs {
                putInt("subtitle", subtitleResId)
                putBoolean("showLeftButton", showLeftButton)
                putInt("layoutId", R.layout.dialog_alert2)
                // Zero means no override, so the layout's own button text stays.
                if (rightButtonTextId != 0) {
                    putInt("rightButtonResId", rightButtonTextId)
                }
                putBoolean("showTitle", showTitle)
            }
            return dialog
        }

        fun newInstance(layoutId: Int, rightButtonResId: Int): AlertDialog {

            val dialog = AlertDialog()
            dialog.putArgs {
                putInt("layoutId", layoutId)
                putInt("rightButtonResId", rightButtonResId)
                putBoolean("showTitle", true)
            }
            return dialog
        }
    }
}
