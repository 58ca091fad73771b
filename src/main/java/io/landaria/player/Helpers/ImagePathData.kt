/*
 * Immutable record of a required cached image path plus optional preview and playlist paths, an
 * optional hash and the isFromGallery flag.
 */
package io.landaria.player.Helpers

data class ImagePathData(
    val imageCachedPath: String,
    val imageCachedPreviewPath: String?,
    val imageHash: String?,
    val isFromGallery: Boolean,
    val imageCachedPlaylistPath: String?
)
