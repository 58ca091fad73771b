package io.landaria.player.Helpers

import io.landaria.player.App

private val playlistDBInstance by lazy { PlaylistDB(App.instance) }

/**
 * The one playlist database of the app, opened on first use.
 */
fun playlistDB(): PlaylistDB = playlistDBInstance
