/*
 * Each call returns a new, empty mutable map from strings to CueManager instances.
 */
package io.landaria.player.Dialogs

import io.landaria.player.Helpers.CueManager

object CueMapFactory : kotlin.jvm.functions.Function0<MutableMap<String, CueManager>> {
    override fun invoke(): MutableMap<String, CueManager> = mutableMapOf()
}
