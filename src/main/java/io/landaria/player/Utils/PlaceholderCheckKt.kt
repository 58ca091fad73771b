package io.landaria.player.Utils

import io.landaria.player.Helpers.PlayerDbHelper

/**
 * True for null, empty, or the database markers a cover path holds when there is no image.
 */
fun String?.isPlaceholder() = isNullOrEmpty() || this == PlayerDbHelper.no_media_path || this == PlayerDbHelper.image_path_not_found
