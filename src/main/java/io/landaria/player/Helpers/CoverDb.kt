package io.landaria.player.Helpers

/**
 * The covers fetched from the cover server, kept in the images table under the url they were
 * chosen from, so picking the same result again needs no new request.
 */
class CoverDb private constructor(private val db: PlayerDbHelper) {

    fun getImageData(url: String): ImagePathData? = db.findImageByUrl(url)

    fun saveImageData(id: String, path: String, url: String, playlistPath: String?, isCustom: Boolean,
                      hash: String?, previewPath: String?) =
            db.saveImage(id, path, url, isCustom, hash, previewPath, playlistPath)

    companion object {
        private val coverDb by lazy { CoverDb(AppHolder.getInstance()) }

        fun getInstance() = coverDb
    }
}
