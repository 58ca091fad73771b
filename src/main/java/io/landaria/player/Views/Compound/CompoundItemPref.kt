/*
 * Builds a settings row from XML attributes (title, optional subtitle, icon, background and title
 * colour) inside a layout chosen by a theme attribute. A row can depend on a boolean shared
 * preference: it is enabled only while that preference equals dependsValue, and it re-checks
 * whenever that key changes while it is listening. Enabling also switches clickability and alpha.
 * Only the row's own state is saved, carrying the dependency key and the expected value, so the
 * inflated children are neither frozen nor thawed.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.R
import io.landaria.player.Styleables
import io.landaria.player.Utils.ResourceUtils

open class CompoundItemPref @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null,
    defStyleRes: Int = 0) : LinearLayout(context, attributeSet, defStyleRes), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Key of the boolean preference that controls the enabled state; when null, init never calls
     * refreshEnabled.
     */
    var dependency: String? = null
    /**
     * Preference value that enables the row; for example, with dependsValue false the row is
     * enabled only while the preference is false.
     */
    var dependsValue = false
    protected val textSubTitle: TextView
    protected val textTitle: TextView

    init {
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setLayoutParams(layoutParams)
        minimumHeight = resources.getDimensionPixelSize(R.dimen.compound_expandable_image_height)
        val typedArray = context.obtainStyledAttributes(attributeSet, Styleables.SettingsItemAttrs, 0, 0)
        // Indices are positions within Styleables.SettingsItemAttrs, so reordering that array
        // changes what each read returns.
        val title = typedArray.getString(16)
        val subTitle = typedArray.getString(14)
        val imageResourseId = typedArray.getResourceId(6, 0)
        val backgroundResourseId = typedArray.getResourceId(0, 0)
        val color = typedArray.getColor(15, 0)
        dependency = typedArray.getString(3)
        if (dependency != null) {
            // Defaults to true, so a dependent row expects the preference to be true unless the
            // XML sets otherwise.
            dependsValue = typedArray.getBoolean(4, true)
            // Runs before inflation; setEnabled here only changes this view's clickability and
            // alpha, so the child views are not needed yet.
            refreshEnabled()
        }
        typedArray.recycle()
        if (backgroundResourseId != 0) {
            setBackgroundResource(backgroundResourseId)
        } else {
            setBackgroundResource(
                ResourceUtils.resolveAttributeResourceId(R.attr.listViewBackgroundRes, context))
        }
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(
            ResourceUtils.resolveAttributeResourceId(R.attr.attrSettingsItemLayoutResource,
                context), this, true)
        textTitle = findViewById(R.id.textCompoundTitle)!!
        textTitle.text = title
        if (color != 0) {
            textTitle.setTextColor(color)
        }
        // The shared row layout contains a switch that this row type always hides.
        findViewById<View>(R.id.switchCompoundPref)!!.visibility = View.GONE
        textSubTitle = findViewById(R.id.textCompoundSubTitle)!!
        textSubTitle.maxLines = 5
        if (subTitle != null) {
            // Characters at or below a space are trimmed, so a subtitle such as "   " hides the
            // view just as a missing one does.
            if (subTitle.trim { it <= ' ' }.toString().equals("")) {
                textSubTitle.visibility = View.GONE
            } else {
                textSubTitle.text = subTitle
            }
        } else {
            textSubTitle.visibility = View.GONE
        }
        val imageIcon = findViewById<ImageView>(R.id.imageIcon)!!
        if (imageResourseId == 0) {
            imageIcon.visibility = View.GONE
        } else {
            imageIcon.setImageResource(imageResourseId)
        }
        AppLogger.warn("pref: init $dependency")
    }

    fun refreshEnabled() {
        // A missing preference counts as true, so with dependsValue true a row whose key was never
        // stored starts enabled.
        isEnabled = dependsValue == App.preferences.getBoolean(dependency, true)
    }

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        // Thawing only this view means child views are not restored by their IDs, and the matching
        // freeze below keeps them out of the container.
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppLogger.warn("pref: onAttachedToWindow $dependency")

        // Registers only when a dependency exists, while detaching always unregisters.
        if (dependency != null) {
            App.preferences.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        App.preferences.unregisterOnSharedPreferenceChangeListener(this)
        AppLogger.warn("pref: onDetachedToWindow $dependency")

    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // Any state that is not SavedState fails this cast with a ClassCastException.
        state as SavedState
        super.onRestoreInstanceState(state.superState)
        dependency = state.dependency
        dependsValue = state.dependsValue
        App.preferences.registerOnSharedPreferenceChangeListener(this)

    }

    override fun onSaveInstanceState(): Parcelable {
        val superState = super.onSaveInstanceState()
        return SavedState(superState!!, dependency, dependsValue)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Changes to any other key are ignored.
        if (key == dependency) {
            refreshEnabled()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        AppLogger.warn("pref: set enabled called enabled = $enabled")

        if (enabled) {
            isClickable = true
            alpha = 1f
        } else {
            isClickable = false
            // Disabled rows are dimmed to 60% opacity and stop being clickable.
            alpha = 0.6f
        }
    }

    fun setSubTitle(subTitle: String?) {
        // Makes the subtitle visible again even if init hid it as blank or missing.
        textSubTitle.visibility = View.VISIBLE
        textSubTitle.text = subTitle
    }

    fun setTitle(title: String?) {
        textTitle.text = title
    }

    open class SavedState : BaseSavedState {
        val dependency: String?
        var dependsValue: Boolean
            private set

        protected constructor(parcel: Parcel) : super(parcel) {
            dependency = parcel.readString()
            // The key string comes first and the flag follows as a single byte, 1 or 0, in the
            // same order writeToParcel uses.
            dependsValue = parcel.readByte().toInt() == 1
        }

        constructor(superState: Parcelable, dependency: String?, dependsValue: Boolean) : super(superState) {
            this.dependency = dependency
            this.dependsValue = dependsValue
        }

        override fun writeToParcel(destination: Parcel, flags: Int) {
            super.writeToParcel(destination, flags)
            destination.writeString(dependency)
            destination.writeByte((if (dependsValue) 1 else 0).toByte())
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }
}
