/*
 * Holds a cover image's bytes and hash; fromAudioPath fills a new instance through
 * MainActivity.fillCoverImageData.
 */
package io.landaria.player.Datas

import io.landaria.player.MainActivity

class CoverImageData {
    @JvmField
    var imageData: ByteArray? = null
    @JvmField
    var imageHash: ByteArray? = null

    /**
     * Null when the hash is null or empty; otherwise the bytes are decoded with the platform
     * default charset.
     */
    val imageHashString: String? get() = imageHash?.takeIf { it.isNotEmpty() }?.let { String(it) }

    override fun toString(): String {
        return "CoverImageData{" +
            "imageData.size = " + imageData?.size +
            ", imageHash = '" + imageHashString + '\''.toString() +
            "}"
    }

    companion object {

        fun fromAudioPath(audioPath: String) = CoverImageData().also {
            MainActivity.fillCoverImageData(audioPath, it)
        }
    }
}
