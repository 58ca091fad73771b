package io.landaria.player

/**
 * Attribute arrays the views pass to obtainStyledAttributes and then read by position. Each array
 * is in ascending id order, as obtainStyledAttributes requires (the attrs are declared in that
 * order in values/attrs.xml).
 */
object Styleables {
    @JvmField
    val SettingsItemAttrs = intArrayOf(
        R.attr.prefBackground, R.attr.prefCheckedByDefault, R.attr.prefDefaultValue,
        R.attr.prefDependency, R.attr.prefDependsValue, R.attr.prefEntries, R.attr.prefIcon,
        R.attr.prefKey, R.attr.prefListDialogTitle, R.attr.prefListDialogType,
        R.attr.prefMultilineTitle, R.attr.prefSeekIncrement, R.attr.prefSeekMax,
        R.attr.prefSeekMin, R.attr.prefSubtitle, R.attr.prefTitleColor, R.attr.prefTitleText)

    @JvmField
    val SettingsMainAttrs = intArrayOf(R.attr.prefIcon, R.attr.prefTitleText)

    @JvmField
    val MenuAttrs = intArrayOf(R.attr.menuItemIcon, R.attr.menuItemTextColor, R.attr.menuItemTitle)

    @JvmField
    val CompoundEqualizerToggle = intArrayOf(R.attr.eqToggleTitle)

    @JvmField
    val CompoundCircleEqualizer = intArrayOf(R.attr.eqKnobIndex, R.attr.eqKnobTitle)
}
