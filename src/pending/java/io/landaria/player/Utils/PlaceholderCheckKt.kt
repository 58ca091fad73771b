package io.landaria.player.Utils

import io.landaria.player.Helpers.PlayerDbHelper

/**
 * True for null, empty, or the database literals used for a missing artist, album or title.
 */
fun String?.isPlaceholder() = isNullOrEmpty() || this == PlayerDbHelper.NO_ARTIST_ALBUM_LITERAL || this == PlayerDbHelper.NO_TITLE_LITERAL
