/*
 * Configures power saving from a dialog. onViewCreated takes a snapshot of the "powersaving" flag
 * from App.preferences. Each of the four option checkboxes then forwards its key and state to the
 * OnPowerSavingListener together with that snapshot, and the main button asks the listener to flip
 * the flag before dismissing. A listener must be registered before any click, as both paths assert
 * it is non-null.
 */
package io.landaria.player.Dialogs

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import io.landaria.player.App
import io.landaria.player.R
import io.landaria.player.Views.Compound.CompoundCheckboxPref

class PowerSavingDialog : BaseColoredDialog(), View.OnClickListener {
    private var listener: OnPowerSavingListener? = null
    private var powerSavingEnabled = false

    private lateinit var enableButton: Button
    override fun getFixedWidth() = resources.getDimensionPixelSize(R.dimen.dialog_message_min_width)

    override val layoutId: Int
        get() = R.layout.layout_power_saving_options

    override fun onColorFilterChanged(filter: ColorFilter?) {
        super.onColorFilterChanged(filter)

        // Only colored themes tint the button background; enableButton is assigned in
        // onViewCreated, so this expects the view to exist.
        if (coloredTheme) {
            val drawable = enableButton.background
            drawable.colorFilter = filter
        }
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        powerSavingEnabled = App.preferences.getBoolean("powersaving", false)
        enableButton = v.findViewById(R.id.buttonEnable)!!
        // The label only reflects the current state; onClick sends the negation either way, so
        // "Apply" leads to onEnabledChanged(false).
        enableButton.setText(if (powerSavingEnabled) R.string.apply else R.string.enable)
        enableButton.setOnClickListener(this)

        val powerEffects = v.findViewById<CompoundCheckboxPref>(R.id.prefPowerEffects)!!
        val powerAnimations = v.findViewById<CompoundCheckboxPref>(R.id.prefPowerAnimations)!!
        val powerColors = v.findViewById<CompoundCheckboxPref>(R.id.prefPowerColors)!!
        val powerTranslate = v.findViewById<CompoundCheckboxPref>(R.id.prefPowerTranslate)!!
        powerEffects.setOnClickCompoundPref { key, value ->
            onClickCompoundPref(key, value)
        }
        powerAnimations.setOnClickCompoundPref { key, value ->
            onClickCompoundPref(key, value)
        }
        powerColors.setOnClickCompoundPref { key, value ->
            onClickCompoundPref(key, value)
        }
        powerTranslate.setOnClickCompoundPref { key, value ->
            onClickCompoundPref(key, value)
        }
    }

    fun setOnPowerSavingListener(listener: OnPowerSavingListener) {
        this.listener = listener
    }

    fun onClickCompoundPref(key: String?, enabled: Boolean) {
        listener!!.onPrefChanged(key, enabled, powerSavingEnabled)
    }

    /**
     * Example: if the dialog opened with power saving off, this reports true.
     */
    override fun onClick(v: View) {
        listener!!.onEnabledChanged(!powerSavingEnabled)
        dismiss()
    }

    /**
     * onPrefChanged gets the flag as read when the dialog opened, not a value updated by the
     * button.
     */
    interface OnPowerSavingListener {
        fun onPrefChanged(key: String?, checked: Boolean, powerSavingEnabled: Boolean)

        fun onEnabledChanged(newEnable: Boolean)
    }
}
