/*
 * Shows one settings row with a title and a subtitle holding the current choice from a
 * string-array resource, stored in App.preferences under key and under key + "_pos". When
 * dialogType is 1, clicking the row opens a single-choice PrefDialog, and its interceptor
 * onClickPrefSingle writes the pick back to both preference entries and to the subtitle. A row can
 * depend on a boolean preference: while attached it listens for changes to that key and is enabled
 * only while the stored boolean equals dependsValue. setEnabled ties click handling, alpha and
 * focus to that state, and onRestoreInstanceState reconnects a recreated dialog.
 */
package io.landaria.player.Views.Compound

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import io.landaria.player.App
import io.landaria.player.Dialogs.BasePrefListDialog
import io.landaria.player.Dialogs.PrefDialog
import io.landaria.player.Dialogs.PrefMultipleDialog
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.R
import io.landaria.player.Styleables
import io.landaria.player.Utils.ResourceUtils

class CompoundListPref @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(context, attrs),
    View.OnClickListener,
    PrefMultipleDialog.SelectionMarker, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Text of the current choice. It starts from the stored string, or from the layout's default
     * when none is stored, and each selection replaces it.
     */
    private var subTitle: String?
    private var selectedIndex: Int
    private val subTitleView: TextView

    private val key: String
    private val title: String
    /**
     * Display strings of the array resource; an index into this array is what gets stored under
     * key + "_pos".
     */
    private val values: Array<String>
    /**
     * Defaults to 1; only 1 opens a dialog in onClick, so with any other value a click does
     * nothing.
     */
    private val dialogType: Int

    private var applyMargins = ResourceUtils.resolveBooleanAttr(2130772569, context)

    /**
     * Name of a boolean preference that gates this row, or null when the row has no gate.
     */
    var dependency: String? = null
    /**
     * The value the dependency must hold for the row to be enabled; it is read from attributes
     * only when a dependency is set, and defaults to true.
     */
    var dependsValue = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = context.resources.getDimensionPixelOffset(2131558852)
        setBackgroundResource(ResourceUtils.resolveAttributeResourceId(2130772021, context))

        val typedArray =
            context.obtainStyledAttributes(attrs, Styleables.SettingsItemAttrs, 0, 0)

        // The title and key attributes must be set in the layout, because a missing one makes !!
        // throw here.
        title = typedArray.getString(16)!!
        key = typedArray.getString(7)!!
        values = resources.getStringArray(typedArray.getResourceId(5, 0))
        subTitle = App.preferences.getString(key, typedArray.getString(14))
        selectedIndex = App.preferences.getInt(key + "_pos", -1)
        dialogType = typedArray.getInt(9, 1)
        typedArray.getString(8)
        dependency = typedArray.getString(3)
        if (dependency != null) {
            dependsValue = typedArray.getBoolean(4, true)
            // Applies the gate once at construction; later changes arrive through
            // onSharedPreferenceChanged, but only while the row is attached.
            updateEnabledState()
        }
        typedArray.recycle()

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        inflater.inflate(2130903112, this, true)

        (findViewById<View>(R.id.text_title) as TextView).text = title
        subTitleView = findViewById<View>(R.id.text_second_title) as TextView
        // An empty or null subtitle hides the second line, so a row with no stored or default
        // choice shows only its title.
        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.visibility = View.GONE
        } else {
            subTitleView.text = subTitle
        }
        setOnClickListener(this)
    }

    private fun updateEnabledState() {
        // getBoolean defaults to true, so a missing dependency key counts as true: with
        // dependsValue true the row is enabled, with false it is disabled.
        isEnabled = dependsValue == App.preferences.getBoolean(dependency, true)
    }

    /**
     * Callback for PrefMultipleDialog. It joins the flagged values into a comma-separated
     * subtitle, so flags [true, false, true] over [A, B, C] give "A, C". The reset flag is not
     * read, and nothing is written to preferences here.
     */
    override fun onClickPref(pos: BooleanArray, reset: Boolean) {
        subTitle = pos.joinSelected(values)
        setSubTitle(subTitle)
    }

    /**
     * Interceptor for PrefDialog. It stores the text and its index in one apply() so the two
     * entries change together, and it makes the subtitle visible in case it was hidden at
     * construction; selected must be a valid index into values.
     */
    fun onClickPrefSingle(selected: Int): Boolean {
        subTitle = values[selected]
        selectedIndex = selected
        subTitleView.text = subTitle
        subTitleView.visibility = View.VISIBLE
        App.preferences.edit()
            .putString(key, subTitle)
            .putInt(key + "_pos", selected)
            .apply()
        return false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppLogger.warn("pref: onAttachedToWindow $dependency")
        // Only rows with a dependency register, so only they react to preference changes.
        if (dependency != null) {
            App.preferences.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onClick(view: View) {
        if (dialogType == 1) {
            val length = values.size
            // With no stored position, the subtitle text is matched against values; if nothing
            // matches, selectedIndex stays -1 and is passed to the dialog as it is.
            if (selectedIndex < 0) {
                val selected = subTitleView.text.toString()
                for (i in 0 until length) {
                    if (selected == values[i]) {
                        selectedIndex = i
                        break
                    }
                }
            }
            // For the key "animatelist", the last value is left out of the dialog while
            // "hide_redline_list1" is true, which is also its default. The remaining values keep
            // their positions, so a chosen index still maps into the full values array.
            val rValues: Array<String> = if (App.preferences.getBoolean("hide_redline_list1", true) &&
                key == "animatelist"
            ) {
                ArrayList(values.toList().subList(0, length - 1)).toTypedArray()
            } else {
                values
            }

            val pd = PrefDialog.create(selectedIndex, rValues, title)
            // Routes the pick back to this row; onRestoreInstanceState repeats this hookup for a
            // recreated dialog.
            pd.setItemInterceptor(::onClickPrefSingle)
            // The context must be a FragmentActivity, or this cast throws.
            val fm = (context as FragmentActivity).supportFragmentManager
            pd.showDialog(fm, "PrefDialog")
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        App.preferences.unregisterOnSharedPreferenceChangeListener(this)
        AppLogger.warn("pref: onDetachedToWindow $dependency")
    }

    /**
     * A restored "PrefDialog" fragment is reattached to this view's callbacks, so a choice made in
     * it still updates this row. All list rows share the tag, so the dialog's title picks the row.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        super.onRestoreInstanceState(state)
        val fragment = (context as FragmentActivity).supportFragmentManager
                .findFragmentByTag("PrefDialog")
        if (fragment != null && fragment.arguments?.getString(BasePrefListDialog.titleKey) == title) {
            when (fragment) {
                is PrefDialog -> fragment.setItemInterceptor(::onClickPrefSingle)
                is PrefMultipleDialog -> fragment.setSelectionListener(::onClickPref)
            }
        }
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, changedKey: String?) {
        // Only a change to the dependency key re-evaluates the enabled state.
        if (changedKey == dependency) {
            updateEnabledState()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // A disabled row drops its click listener and is dimmed to 0.6 alpha and made unfocusable;
        // enabling it restores the listener and full opacity.
        if (enabled) {
            setOnClickListener(this)
            alpha = 1f
        } else {
            setOnClickListener(null)
            alpha = 0.6f
        }
        isFocusable = enabled
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        // When the theme flag read into applyMargins is set, LinearLayout params get 8dp margins
        // left and right and 3dp top and bottom before they are applied.
        if (applyMargins && params is LinearLayout.LayoutParams) {
            val horizontal = ResourceUtils.dpToPxInt(8)
            val vertical = ResourceUtils.dpToPxInt(3)
            params.setMargins(horizontal, vertical, horizontal, vertical)
        }
        super.setLayoutParams(params)
    }

    /**
     * Unlike the constructor, this always shows the subtitle view, even for empty or null text.
     */
    fun setSubTitle(subTitle: String?) {
        this.subTitle = subTitle
        subTitleView.text = this.subTitle
        subTitleView.visibility = View.VISIBLE
    }

    companion object {
        // Joins the display values whose flag is set; a null array selects every value.
        fun BooleanArray?.joinSelected(displayValues: Array<String>): String {
            // A null array becomes all true. The loop runs over the flags, so the array must not
            // be longer than displayValues.
            val flags = this ?: BooleanArray(displayValues.size) { true }
            val builder = StringBuilder()
            for (i in flags.indices) {
                if (flags[i]) {
                    builder.append(displayValues[i])
                    builder.append(", ")
                }
            }
            // Drops the trailing ", " left after the last value; when no flag is set, the result
            // is an empty string.
            return if (builder.isEmpty()) "" else builder.substring(0, builder.length - 2)
        }
    }
}
