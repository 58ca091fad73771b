package io.landaria.player.Helpers

import io.landaria.player.App

private var playlistDBInstance: Pair<App, PlaylistDB>? = null

/**
 * The one playlist database of the app, opened on first use by the running Application (a host
 * that starts a new Application, as Robolectric does per test, gets that one's database).
 */
@Synchronized
fun playlistDB(): PlaylistDB = playlistDBInstance?.takeIf { it.first === App.instance }?.second
        ?: PlaylistDB(App.instance).also { playlistDBInstance = App.instance to it }
