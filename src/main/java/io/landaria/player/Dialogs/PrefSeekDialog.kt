/*
 * A dialog for picking an integer between a minimum and a maximum in fixed steps with a seek bar.
 * `create` packs the starting value, bounds, title, key and step into the fragment arguments, and
 * `onCreate` reads them back. `onViewCreated` then maps the value onto seek bar progress and keeps
 * a label in step with it. The OK button reports progress * step + min to the registered lambda
 * and dismisses. On save, the chosen value is written back into the arguments, so a recreated
 * dialog starts from it.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.landaria.player.R
import io.landaria.player.AbsMainActivity
import io.landaria.player.Fragments.equalizer.AbsEqFragment
import io.landaria.player.Helpers.SeekBarTouchBlocker
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Views.Compound.CompoundSeekPref

class PrefSeekDialog : BaseColoredDialog(), SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private var current: Int = 0
    private var max: Int = 0
    private var min: Int = 0
    /**
     * Step between selectable values. Progress index i stands for i * adjust + min, so adjust must
     * be nonzero because onViewCreated divides by it.
     */
    private var adjust: Int = 0
    private lateinit var title: String
    private lateinit var textCurrent: TextView
    private lateinit var seekBar: SeekBar
    /**
     * Called only from onClick, with the chosen value and null for both other parameters.
     */
    private var valueListener: ((Int, String?, CompoundSeekPref?) -> Unit)? = null
    private lateinit var buttonOk: View
    /**
     * Read from the arguments and exposed read-only; nothing else in this class uses it.
     */
    var key: String? = null
        private set

    override fun getFixedWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.seek_dialog_width)
    }

    override val layoutId: Int
        get() = R.layout.layout_prefseek_dialog

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        if (coloredTheme) {
            buttonOk.background.colorFilter = colorFilter
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textMin = view.findViewById<TextView>(R.id.textMinValue)!!
        val textMax = view.findViewById<TextView>(R.id.textMaxValue)!!
        val textTitle = view.findViewById<TextView>(R.id.textTitle)!!
        textCurrent = view.findViewById(R.id.textCurrent)!!
        seekBar = view.findViewById(R.id.seekBar)!!
        seekBar.setOnSeekBarChangeListener(this)
        // The bar counts steps, not values. For example, min 10, max 50 and adjust 5 give a bar
        // maximum of 8, and a current value of 27 gives progress (27 - 10) / 5 = 3.
        seekBar.max = (max - min) / adjust
        seekBar.progress = (current - min) / adjust
        // Shows the snapped value, 3 * 5 + 10 = 25 in the example above, instead of the raw
        // current value.
        textCurrent.text = (seekBar.progress * adjust + min).toString()
        seekBar.setOnTouchListener(SeekBarTouchBlocker())
        textTitle.text = title
        textMin.text = min.toString()
        textMax.text = max.toString()
        buttonOk = view.findViewById(R.id.buttonOk)!!
        buttonOk.setOnClickListener(this)
        // The bar is tinted with the activity's shared color filter only when the theme sets this
        // attribute.
        if (ResourceUtils.resolveBooleanAttr(com.landaria.player.R.attr.needBackgroundForEqSeekBar,
                activity!!)) {
            val from = AbsMainActivity.colorFilter
            AbsEqFragment.setSeekBarColorFilter(seekBar, from,
                ResourceUtils.resolveBooleanAttr(R.attr.needChangeThumbColor, activity!!))
        }
    }

    fun setValueSetListener(listener: ((Int, String?, CompoundSeekPref?) -> Unit)?) {
        this.valueListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = this.arguments
        // Arguments must exist and must contain a non-null title, so the dialog has to be built
        // through create.
        current = arguments!!.getInt("current", 0)
        max = arguments.getInt("max", 0)
        min = arguments.getInt("min", 0)
        title = arguments.getString("title")!!
        key = arguments.getString("key")
        adjust = arguments.getInt("adjust")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val arguments = this.arguments
        // Stores the mapped value, not the progress index, so onCreate and onViewCreated redo the
        // same mapping after recreation.
        arguments!!.putInt("current", seekBar.progress * adjust + min)
    }

    interface ValueSetListener {
        fun onValueSet(value: Int, name: String?, pref: CompoundSeekPref?)
    }

    override fun onClick(view: View) {
        valueListener?.invoke(seekBar.progress * adjust + min, null, null)
        dismiss()
    }

    /**
     * Runs for user drags and for the programmatic progress set in onViewCreated, so the label
     * always matches the bar.
     */
    override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
        textCurrent.text = (i * adjust + min).toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }

    companion object {
        fun create(current: Int, min: Int, max: Int, title: String, key: String, adjust: Int): PrefSeekDialog {
            val dialog = PrefSeekDialog()
            val arguments = Bundle()
            arguments.putInt("current", current)
            arguments.putInt("min", min)
            arguments.putInt("max", max)
            arguments.putString("title", title)
            arguments.putString("key", key)
            arguments.putInt("adjust", adjust)
            dialog.arguments = arguments
            return dialog
        }
    }

}
