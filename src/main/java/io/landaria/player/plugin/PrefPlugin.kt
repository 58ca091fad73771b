package io.landaria.player.plugin

import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Views.Compound.CompoundMainPref

/**
 * A plugin's block in the settings screen: its layout (rooted in a CompoundMainPref) is inflated
 * into the settings list and bound by the plugin.
 */
abstract class PrefPlugin(protected val mPrefFragment: PrefFragment, private val absPlugin: AbsPlugin<*>) {

    private var view: CompoundMainPref? = null

    val pluginId: String
        get() = absPlugin.name

    abstract val layoutRes: Int

    abstract fun bindView(compoundMainPref: CompoundMainPref, savedInstanceState: Bundle?)

    fun createView(parent: ViewGroup, savedInstanceState: Bundle?): View {
        val compoundMainPref = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false) as CompoundMainPref
        view = compoundMainPref
        bindView(compoundMainPref, savedInstanceState)
        return compoundMainPref
    }

    fun setColorFilter(colorFilter: ColorFilter?) {
        view?.setColorFilter(colorFilter)
    }

    open fun onDestroy() {
        view = null
    }
}
