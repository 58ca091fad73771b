/*
 * Lazily builds one shared SecurePreferences on the first securePreferences() call, using
 * App.instance as its context.
 */
package io.landaria.player.Helpers

import io.landaria.player.App

private val instance: SecurePreferences by lazy { SecurePreferences(App.instance) }

fun securePreferences() = instance
