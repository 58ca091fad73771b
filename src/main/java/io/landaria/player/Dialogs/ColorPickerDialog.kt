/*
 * Shows a color picker in a dialog and reports the chosen color to a listener when OK is pressed.
 * The start color comes from the arguments set by newInstance, or from the saved state after the
 * dialog is recreated. Each change in the picker updates the underlined hex label and the panel at
 * colorPicOld. Tapping the hex label opens an InputDialog tagged "InputDialog" for typing a color.
 * That dialog calls validate and then save on this dialog, and save moves the picker and the
 * colorPicNew panel to the typed color.
 */
package io.landaria.player.Dialogs

import afzkl.development.colorpickerview.view.ColorPanelView
import afzkl.development.colorpickerview.view.ColorPickerView
import android.graphics.Color
import android.graphics.ColorFilter
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.landaria.player.R
import io.landaria.player.Utils.ColorUtils
import io.landaria.player.Utils.ResourceUtils

class ColorPickerDialog : BaseColoredDialog(), ColorPickerView.OnColorChangedListener, View.OnClickListener,
        InputDialog.InputListener {
    override val layoutId: Int
        get() = R.layout.dialog_colorpic

    private var colorListener: OnColorSelectedListener? = null
    /**
     * Copied from the "id" argument in onViewCreated and passed back unchanged in onColorSelected,
     * so one listener can tell several pickers apart.
     */
    private var dialogId: Int = 0

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        if (coloredTheme) buttonOk.background.colorFilter = colorFilter
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The saved state is read before the arguments, so a color picked before rotation is kept;
        // without saved state the "intColor" argument is used, falling back to white.
        val intColor = (savedInstanceState ?: arguments!!).getInt("intColor", Color.WHITE)
        dialogId = arguments!!.getInt("id")
        colorPickerView = view.findViewById<View>(R.id.picker) as ColorPickerView
        newColorPanel = view.findViewById<View>(R.id.colorPicNew) as ColorPanelView
        colorHexText = view.findViewById<View>(R.id.colorHex) as TextView
        oldColorPanel = view.findViewById<View>(R.id.colorPicOld) as ColorPanelView
        buttonOk = view.findViewById(R.id.buttonOk)!!
        buttonOk.setOnClickListener(this)

        val isTablet = ResourceUtils.isTablet()
        val isLandscapePhone = ResourceUtils.isLandscape() && !isTablet
        // Only on a phone in landscape, the panel row is padded by the picker's drawing offset on
        // both sides and the title is hidden; the alpha slider is also hidden in this case (next
        // step).
        if (isLandscapePhone) {
            (newColorPanel!!.parent as LinearLayout).setPadding(Math.round(colorPickerView!!.drawingOffset),
                    0, Math.round(colorPickerView!!.drawingOffset), 0)
            view.findViewById<View>(R.id.textTitle)!!.visibility = View.GONE
        }
        colorPickerView!!.setAlphaSliderVisible(arguments!!.getBoolean("showAlphaPanel") && !isLandscapePhone)
        colorPickerView!!.setOnColorChangedListener(this)
        // The listener is set before setColor, so the hex label and colorPicOld panel show the
        // start color at once.
        colorPickerView!!.setColor(intColor, true)
        newColorPanel!!.setColor(intColor)
        colorHexText!!.setOnClickListener(this)
    }

    fun setOnColorSelectedListener(listener: OnColorSelectedListener) {
        this.colorListener = listener
    }

    /**
     * After recreation an InputDialog may be restored by the fragment manager; it is found by the
     * same tag used in onClick and given this dialog as its listener again.
     */
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        if (bundle != null) {
            val f = fragmentManager!!.findFragmentByTag("InputDialog") as InputDialog?
            f?.setInputListener(this)
        }
    }

    /**
     * A null result means the text is accepted; otherwise the returned string is the error shown
     * for empty or non-color input.
     */
    override fun validate(textValue: String): String? {
        if (TextUtils.isEmpty(textValue) || !InputDialog.isColor(textValue))
            return getString(R.string.error) + ": " + getString(R.string.shouldBeInHexFormat)

        return null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("intColor", colorPickerView!!.color)
    }

    override fun onColorChanged(color: Int) {
        colorHexText!!.text = Html.fromHtml("<u>" + ColorUtils.toHexString(color) + "</u>")
        oldColorPanel!!.setColor(color)
    }

    override fun save(value: String) {
        // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB", so "#80FF0000" gives red
        // at about half opacity.
        val color = Color.parseColor(value)
        colorPickerView!!.setColor(color, true)
        newColorPanel!!.setColor(color)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonOk -> {
                // The dialog is dismissed after OK even when no listener is set; in that case the
                // color is simply dropped.
                colorListener?.let {
                    val actualColor = colorPickerView!!.color
                    it.onColorSelected(actualColor, ColorUtils.toHexString(actualColor), dialogId)
                }
                dismiss()
            }
            R.id.colorHex -> {
                // The current picker color is passed to the input dialog as hex, so the user edits
                // the color now shown.
                val f = InputDialog.newInstance("#FFFFFFFF", getString(R.string.enter_a_color),
                        ColorUtils.toHexString(colorPickerView!!.color), null)
                f.setInputListener(this)
                f.show(fragmentManager!!, "InputDialog")
            }
        }
    }

    override fun canDismiss(): Boolean = false

    /**
     * These views are null until onViewCreated runs, and every method that uses them dereferences
     * them with !!, so none may run before the view exists.
     */
    private var colorPickerView: ColorPickerView? = null
    private var newColorPanel: ColorPanelView? = null
    private var colorHexText: TextView? = null
    private var oldColorPanel: ColorPanelView? = null
    private lateinit var buttonOk: View

    interface OnColorSelectedListener {
        /**
         * Callback when a color has been selected.
         *
         * @param dialogId The dialog id to distinguish between multiple
         * dialog instances.
         *
         * @param color    The selected color.
         */
        fun onColorSelected(color: Int, hexStr: String, dialogId: Int)
    }

    companion object {
        /**
         * @param color     The initial color of the dialog.
         * @param dialogId  An arbitrary dialog id, used to distinguish between multiple dialog instances.
         * @param showAlpha Enable or disable alpha slider.
         */
        fun newInstance(color: Int, dialogId: Int, showAlpha: Boolean): ColorPickerDialog {
            // The keys "intColor", "id" and "showAlphaPanel" must match the ones read in
            // onViewCreated.
            val f = ColorPickerDialog()
            val args = Bundle()
            args.putInt("intColor", color)
            args.putInt("id", dialogId)
            args.putBoolean("showAlphaPanel", showAlpha)
            f.arguments = args
            return f
        }
    }
}
