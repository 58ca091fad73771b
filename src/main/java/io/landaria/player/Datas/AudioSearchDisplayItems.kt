/*
 * Presents a list of local tracks as an album-style search entry, with every field taken from the
 * tracks themselves. Name, artist, genre and year come from the first track, the count label comes
 * from the list size, and the cover comes from a lookup over all tracks' artists plus the first
 * album title. formatArtists joins the tracks' artists and makes each one a clickable link when a
 * callback is given.
 */
package io.landaria.player.Datas

import io.landaria.player.Utils.getAlbumOrDefault
import io.landaria.player.Utils.orStringRes
import io.landaria.player.Utils.getArtistOrDefault
import io.reactivex.Observable
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Helpers.ColorClickableSpan
import io.landaria.player.Helpers.formatGotoLink
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.IdentifierBuilder

class AudioSearchDisplayItems(
        private val data: LocalAudios
) : AudioListData<LocalAudios>(data) {

    /**
     * Computed once when the object is built, while the getters below read the first track again
     * on every access.
     */
    private val title = getAlbumOrDefault(data.getItemOrNull(0)?.album)

    /**
     * fromCallable runs the cover lookup again on each subscription. It emits one list, which is
     * empty when there are no tracks or no cover and otherwise holds the cover as a string.
     */
    private val titleStream = Observable.fromCallable {
        if (data.size() > 0) {
            val title = data.getItem(0).album
            val identifiers =
                    IdentifierBuilder.identifiersFromList(collectArtists(), null, title)
            val albumCover = CoverUtils.resolveFirstCover(
                    identifiers,
                    CoverUtils.getCoverArtProvider(data.getItem(0).sourceUrl),
                    2
            )
            if (!albumCover.isNullOrEmpty()) {
                return@fromCallable listOf(albumCover.toString())
            }
        }
        emptyList<String>()
    }

    override val name: String
        get() = title

    override val iconRes: Int
        get() = R.drawable.ic_album_black_24dp

    override fun observeItemPaths() = titleStream

    val artist: String?
        get() = data.getItemOrNull(0)?.artist2

    val genre: String?
        get() = data.getItemOrNull(0)?.genre

    /**
     * The first track's year; null when it is unknown (0).
     */
    val year: String?
        get() = data.getItemOrNull(0)?.year?.takeIf { it != 0 }?.toString()

    val countLabel: String?
        get() {
            val count = data.size()
            // There is no label for a zero count. A count of 5 gives "(5)".
            if (count == 0) {
                return null
            }
            return "($count)"
        }

    private fun collectArtists(): List<String> {
        return data.items.map { it.artist2 ?: "" }
    }

    fun formatArtists(artistCallback: ColorClickableSpan.Companion.SpanCallback?): CharSequence {
        return if (artistCallback == null) {
            LocalAlbum.joinArtists(collectArtists().toSet().toList()) ?: ""
        } else if (collectArtists().size > 1) {
            val sb = StringBuilder()
            val links = mutableListOf<Pair<Int, Int>>()
            // start of the artist that is appended next, after its ", " separator
            var start = 0
            collectArtists().distinct().forEachIndexed { _, artist ->
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(orStringRes(artist, R.string.unknown_artist))
                links.add(Pair(start, sb.length))
                // Links are [start, end) ranges. For the artists A then Bb, A gives (0, 1) and
                // sets start to 3, then Bb gives (3, 5).
                start = sb.length + 2
            }
            sb.toString().formatGotoLink(artistCallback, links)
        } else {
            getArtistOrDefault(collectArtists().getOrNull(0)).formatGotoLink(artistCallback)
        }
    }
}
