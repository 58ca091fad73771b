/*
 * Binds one checkbox row to a boolean in App.preferences. The constructor reads styled attributes,
 * inflates the row layout, sets the checkbox from the stored value and then attaches the click and
 * checked-change listeners. A tap on the row flips the checkbox, and each checked change writes
 * the preference, sends a settings-changed intent to PlayingService and calls the optional
 * callback. When a dependency key is given, the row listens for preference changes and recomputes
 * its enabled state from that other boolean. Key, default, checked value and dependency survive
 * recreation through a Parcelable subclass of CompoundItemPref.SavedState.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.landaria.player.AbsMainActivity
import io.landaria.player.Activities.PrefActivity
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.R
import io.landaria.player.Services.PlayingService
import io.landaria.player.Styleables
import io.landaria.player.Utils.ResourceUtils

/**
 * Row that mirrors one boolean in App.preferences under `key`. When `dependency` is set, the row is
 * enabled only while that other boolean equals `dependsValue`.
 */
class CompoundCheckboxPref(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, AbsMainActivity.ColorFilterListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Called as an AbsMainActivity.ColorFilterListener. It tints only when the constructor kept a
     * background layer; otherwise the safe call skips it.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        backgroundDrawable?.colorFilter = filter
    }

    /**
     * Found in the inflated layout. Its checked state is what gets written back to preferences on
     * every change.
     */
    private val checkBox: CompoundButton
    /**
     * Read from the styled attributes. The non-null assertion makes the constructor throw when the
     * attribute is missing.
     */
    private var key: String
    /**
     * Value the dependency preference must hold for the row to be enabled. When a dependency is
     * set, it is read with a default of true.
     */
    var dependsValue: Boolean = false
    /**
     * Fallback used when the key has no stored value yet.
     */
    private var defaultChecked: Boolean
    /**
     * Key of another boolean preference. When it is null, the row does not register as a
     * preference listener in init or restore.
     */
    var dependency: String? = null
    val textSubTitle: TextView
    /**
     * Background layer of the checkbox button drawable. It is kept only when the context is a
     * PrefActivity whose shouldColorCheckbox returns true and the drawable is a LayerDrawable with
     * that layer; otherwise it is null.
     */
    private val backgroundDrawable: Drawable?

    private var onClickCompoundPref: ((key: String, value: Boolean) -> Unit)? = null

    /**
     * Replaces any earlier callback, and passing null stops notifications. The callback runs after
     * the preference has been written and the service intent sent.
     */
    fun setOnClickCompoundPref(listener: ((key: String, value: Boolean) -> Unit)?) {
        onClickCompoundPref = listener
    }

    /**
     * Adds key, default and checked value after the dependency fields that the parent state holds.
     */
    private class SavedState : CompoundItemPref.SavedState {
        private val key: String
        private val defaultChecked: Boolean
        private val checked: Boolean

        constructor(superState: Parcelable, dependency: String?, dependsValue: Boolean, key: String, defaultChecked: Boolean, checked: Boolean) : super(superState, dependency, dependsValue) {
            this.key = key
            this.defaultChecked = defaultChecked
            this.checked = checked
        }

        /**
         * Reads in the same order writeToParcel writes: parent fields first, then the key, then
         * the two booleans as bytes. Changing either order breaks restore.
         */
        constructor(source: Parcel) : super(source) {
            this.key = source.readString()!!
            // A byte of 1 reads as true, and any other byte reads as false.
            this.defaultChecked = source.readByte().toInt() == 1
            this.checked = source.readByte().toInt() == 1
        }

        fun getDefaultChecked(): Boolean = defaultChecked

        fun getKey(): String = key

        fun getChecked(): Boolean = checked

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeString(key)
            dest.writeByte( if (defaultChecked) 1 else 0)
            dest.writeByte(if (checked) 1 else 0)
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    init {

        val p = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        p.gravity = Gravity.CENTER_VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = p
        orientation = LinearLayout.HORIZONTAL
        // The minimum height comes from a dimension resource, rounded to whole pixels.
        minimumHeight = Math.round(resources.getDimension(2131558852))

        val attrArray = context.obtainStyledAttributes(attrs, Styleables.SettingsItemAttrs, 0, 0)
        val title = attrArray.getString(16)
        val titleColor = attrArray.getColor(15, 0)
        key = attrArray.getString(7)!!
        val subTitle = attrArray.getString(14)
        defaultChecked = attrArray.getBoolean(1, false)
        val bigSubTitleEnable = attrArray.getBoolean(10, false)
        val icon = attrArray.getResourceId(6, 0)
        val bg = attrArray.getResourceId(0, 0)
        dependency = attrArray.getString(3)
        // The dependency setup runs before recycle because dependsValue comes from the same array.
        // updateEnabled calls the overridden setEnabled, which also sets the alpha and click
        // listener.
        if (dependency != null) {
            dependsValue = attrArray.getBoolean(4, true)
            updateEnabled()
            App.preferences.registerOnSharedPreferenceChangeListener(this)
        }

        attrArray.recycle()

        // A bg of 0 means the attribute was absent, so the background falls back to a resource
        // resolved from a theme attribute.
        setBackgroundResource(if (bg == 0) {
            ResourceUtils.resolveAttributeResourceId(2130772017, context)
        } else {
            bg
        })

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is resolved from a theme attribute and attached to this row, so the
        // findViewById calls below search inside it.
        inflater.inflate(ResourceUtils.resolveAttributeResourceId(2130772212, context), this, true)

        val textTitle = findViewById<TextView>(R.id.textTitle)!!
        textTitle.text = title

        // When this flag is set, the title gets 15sp text and may wrap onto several lines.
        if (bigSubTitleEnable) {
            textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            textTitle.setSingleLine(false)
        }

        // A color of 0 is the getColor default, meaning none was given, so the layout's own title
        // color stays.
        if (titleColor != 0) {
            textTitle.setTextColor(titleColor)
        }

        textSubTitle = findViewById(R.id.textCompoundSubTitle)!!
        // The trim strips characters up to and including space, so a subtitle made only of
        // whitespace hides the view, just as a missing one does.
        if (subTitle != null && subTitle.trim { it <= ' ' } != "") {
            textSubTitle.text = subTitle
        } else {
            textSubTitle.visibility = GONE
        }

        val iconImage = findViewById<ImageView>(R.id.imageIcon)!!
        if (icon == 0) {
            iconImage.visibility = GONE
        } else {
            iconImage.setImageResource(icon)
        }

        checkBox = findViewById(R.id.checkboxPref)!!
        // The initial state comes from the stored preference, or defaultChecked when the key is
        // absent. The listener is attached only afterwards, so this assignment neither writes the
        // preference nor starts the service.
        checkBox.isChecked = App.preferences.getBoolean(key, defaultChecked)
        checkBox.setOnCheckedChangeListener(this)
        setOnClickListener(this)

        // The same drawable serves as the checkbox button and, when it is a LayerDrawable,
        // supplies the layer that onColorFilterChanged tints.
        val d = ResourceUtils.resolveDrawable(2130772018, context)
        checkBox.setButtonDrawable(d)
        backgroundDrawable = if (context is PrefActivity && context.shouldColorCheckbox())
            (d as? LayerDrawable)?.findDrawableByLayerId(android.R.id.background)
        else null
    }

    // Enabled only while the dependency preference holds dependsValue
    fun updateEnabled() {
        // Using dependsValue as the read default means a missing dependency key counts as a match,
        // so the row is enabled. Example: with dependsValue false and a stored true, false == true
        // fails and the row is disabled.
        isEnabled = dependsValue == App.preferences.getBoolean(dependency, dependsValue)
    }

    /**
     * Only this view's own state is thawed and frozen, and children such as the checkbox are
     * skipped. The checked state is therefore carried by SavedState instead.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    /**
     * This runs for taps and also for setChecked and restore. Each of those writes the preference
     * with apply, which writes asynchronously, and starts the service.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        val context = context
        App.preferences.edit().putBoolean(key, isChecked).apply()
        // The service receives the changed key and its new value as intent extras.
        context.startService(Intent(context, PlayingService::class.java).setAction("io.landaria.player.action.SettingsChanged")
                .putExtra("Landaria.Key", key)
                .putExtra("Landaria.SettingsValue", isChecked))
        onClickCompoundPref?.invoke(key, isChecked)
    }

    /**
     * Only the checkbox is flipped here. onCheckedChanged performs the write, the intent and the
     * callback.
     */
    override fun onClick(view: View) {
        checkBox.isChecked = !checkBox.isChecked
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This pairs with the registrations made in init and onRestoreInstanceState.
        App.preferences.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The cast assumes the state came from this class's onSaveInstanceState; any other
        // Parcelable throws ClassCastException.
        val savedState = state as SavedState
        super.onRestoreInstanceState(savedState.superState)
        key = savedState.getKey()
        // Restores the default from the field named defaultChecked.
        defaultChecked = savedState.getDefaultChecked()
        // Assigning the checkbox triggers onCheckedChanged, so restoring also writes the
        // preference and starts the service.
        checkBox.isChecked = savedState.getChecked()
        dependency = savedState.dependency
        dependsValue = savedState.dependsValue
        if (dependency != null) {
            // Re-registers so that later changes to the dependency keep updating the row after
            // restore.
            App.preferences.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()!!
        return SavedState(superState, dependency, dependsValue, key, defaultChecked, checkBox.isChecked)
    }

    /**
     * Reacts only to the dependency key. Changes to any other key, including this row's own key,
     * are ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, s: String?) {
        if (s == dependency) {
            updateEnabled()
        }
    }

    /**
     * Goes through the checkbox listener, so a change made from code is persisted and broadcast
     * just like a tap.
     */
    fun setChecked(checked: Boolean) {
        checkBox.isChecked = checked
    }

    /**
     * A disabled row drops its click listener and is set non-clickable so taps don't toggle it,
     * and it is drawn at 60% opacity. Enabling re-attaches the listener, which makes the row
     * clickable again.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        AppLogger.warn("pref: set enabled called enabled = $enabled")
        if (enabled) {
            setOnClickListener(this)
            alpha = 1f
        } else {
            setOnClickListener(null)
            isClickable = false
            alpha = .6f
        }
    }
}
