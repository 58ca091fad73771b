/*
 * Fills a Bundle with the track list, their positions and display flags. The values are written
 * under fixed string keys, so any reader of this Bundle must use the same keys. The icon is stored
 * as an int.
 */
package io.landaria.player.Dialogs

import android.os.Bundle
import io.landaria.player.App
import io.landaria.player.Datas.main.AbsAudio

class NewInstanceConfigurer(
        private val audioList: ArrayList<AbsAudio>,
        private val positionList: ArrayList<Int>,
        private val isAudioFromList: Boolean,
        private val isTrack: Boolean,
        private val item: Int,
        private val groupByArtist: Boolean?
) : Function1<Bundle, Unit> {
    override fun invoke(p1: Bundle) = configureBundle(p1)

    private fun configureBundle(b: Bundle) {
        b.putParcelableArrayList("tracks", audioList)
        b.putIntegerArrayList("positionList", positionList)
        b.putBoolean("isAudioFromList", isAudioFromList)
        b.putBoolean("is_track", isTrack)
        b.putInt("icon", item)
        // A null groupByArtist falls back to the stored "sortAlbums_top_check_add" preference,
        // which defaults to false.
        b.putBoolean("is_group_by_artist", groupByArtist
                ?: App.preferences.getBoolean("sortAlbums_top_check_add", false))
    }
}
