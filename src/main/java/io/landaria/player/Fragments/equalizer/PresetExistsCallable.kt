/*
 * Checks on call whether AppHolder already holds a preset with the given name, for
 * Observable.fromCallable.
 */
package io.landaria.player.Fragments.equalizer

import io.landaria.player.Helpers.AppHolder
import java.util.concurrent.Callable

internal class PresetExistsCallable(private val pls: String) : Callable<Boolean> {

    override fun call(): Boolean {
        return isExists
    }

    val isExists: Boolean
        get() = AppHolder.getInstance().hasPreset(pls)
}
