/*
 * Shows a settings row that edits an integer preference with a PrefSeekDialog bounded by a
 * minimum, maximum and step from attributes. The current value is read from App.preferences at
 * construction. Clicking opens the dialog, and onPrefChange saves the picked value and forwards it
 * to an optional listener. If a dialog with the same key already exists in the fragment manager,
 * the constructor wires it back to this row.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentActivity
import io.landaria.player.App
import io.landaria.player.Dialogs.PrefSeekDialog
import io.landaria.player.Styleables

class CompoundSeekPref @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CompoundItemPref(context, attrs, defStyleAttr), View.OnClickListener {

    private val minValue: Int
    private val maxValue: Int
    private val key: String
    private val step: Int

    /**
     * The last known value, used to seed the dialog on each click.
     */
    private var value: Int = 0
    /**
     * Optional observer told after each saved change; only one can be set at a time.
     */
    private var listener: PrefSeekDialog.ValueSetListener? = null

    init {
        val typedArray = context.obtainStyledAttributes(attrs, Styleables.SettingsItemAttrs, 0, 0)

        minValue = typedArray.getInt(13, 0)
        maxValue = typedArray.getInt(12, 0)
        key = typedArray.getString(7)!!
        step = typedArray.getInt(11, 0)
        val defValue = typedArray.getInt(2, 0)
        typedArray.recycle()

        value = App.preferences.getInt(key, defValue)

        setOnClickListener(this)
        val fm = (getContext() as FragmentActivity).supportFragmentManager
        // All seek rows share this dialog tag, so the key check keeps another row's dialog from
        // being wired here.
        val dialog = fm.findFragmentByTag("PrefSeekDialog") as PrefSeekDialog?
        if (dialog != null && key == dialog.key) {
            dialog.setValueSetListener(::onPrefChange)
        }
    }

    /**
     * The key and pref arguments are ignored; this row's own key is used for storage and is passed
     * to the listener.
     */
    fun onPrefChange(value: Int, key: String?, pref: CompoundSeekPref?) {
        this@CompoundSeekPref.value = value
        App.preferences.edit().putInt(this@CompoundSeekPref.key, value).apply()
        listener?.onValueSet(value, this@CompoundSeekPref.key, this@CompoundSeekPref)
    }

    override fun onClick(v: View) {
        val fm = (context as FragmentActivity).supportFragmentManager
        val dialog: PrefSeekDialog = PrefSeekDialog.create(value, minValue, maxValue,
                textTitle.text.toString(), key, step)
        dialog.setValueSetListener(::onPrefChange)
        dialog.showDialog(fm, "PrefSeekDialog")
    }

    /**
     * Disabling removes the click listener, so no dialog opens.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            setOnClickListener(this)
        } else {
            setOnClickListener(null)
        }
    }

    fun setListener(listener: PrefSeekDialog.ValueSetListener) {
        this.listener = listener
    }

}
