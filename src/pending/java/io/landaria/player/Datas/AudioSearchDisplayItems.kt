package io.landaria.player.Datas

import io.reactivex.Observable
import io.landaria.player.Datas.local.LocalAlbum
import io.landaria.player.Datas.main.LocalAudio
import io.landaria.player.Datas.main.LocalAudios
import io.landaria.player.Helpers.C
import io.landaria.player.Helpers.GotoLinkFormatter
import io.landaria.player.R
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.IdentifierBuilder
import io.landaria.player.Utils.TextFormatUtils

class AudioSearchDisplayItems(
        audios: LocalAudios
) : AudioListData<LocalAudios>(audios) {

    private val title = TextFormatUtils.getAlbumOrDefault(audios.albumName())

    /**
     * Runs on each subscription, not at construction. It uses the first track's title and every
     * track's artist. It emits one cover path, or an empty list when there are no tracks or no
     * cover.
     */
    private val titleStream = Observable.fromCallable {
        if (audios.size() > 0) {
            val title = (audios.get(0) as LocalAudio).title
            val identifiers =
                    IdentifierBuilder.identifiersFromList(collectArtists(), null, title)
            val albumCover = CoverUtils.resolveFirstCover(
                    identifiers,
                    CoverUtils.getCoverArtProvider((audios.get(0) as LocalAudio).path),
                    2
            )
            if (!albumCover.isNullOrEmpty()) {
                return@fromCallable listOf(albumCover.toString())
            }
        }
        emptyList<String>()
    }

    override val name: String?
        get() = title

    override val iconRes: Int
        get() = R.drawable.ic_album_black_24dp

    override fun observeItemPaths() = titleStream

    val artist: String?
        get() = data.artistName()

    val countLabel: String?
        get() {
            val count = data.count()
            // There is no label for a null or zero count. A count of 5 gives "(5)".
            if (count == null || count == 0) {
                return null
            }
            return "($count)"
        }

    private fun collectArtists(): List<String> {
        // A track without artist2 still contributes an empty string, so there is one entry per
        // track.
        return data.tracks().map { it.artist2 ?: "" }.toList()
    }

    fun formatArtists(artistCallback: C.Links.SpanCallback?): CharSequence {
        return if (artistCallback == null) {
            LocalAlbum.joinArtists(collectArtists().toSet())
        } else if (collectArtists().size > 1) {
            val sb = StringBuilder()
            val links = mutableListOf<Pair<Int, Int>>()
            // start of the artist that is appended next, after its ", " separator
            var start = 0
            collectArtists().forEachIndexed { _, artist ->
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append(TextFormatUtils.orStringRes(artist, R.string.unknown_artist))
                links.add(Pair(start, sb.length))
                // The +2 skips the ", " that the next iteration appends first. "A, B" gives links
                // (0,1) and (3,4).
                start = sb.length + 2
            }
            GotoLinkFormatter.formatGotoLinks(
                    sb.toString(),
                    artistCallback,
                    links
            )
        } else {
            GotoLinkFormatter.formatGotoLink(
                    TextFormatUtils.getArtistOrDefault(collectArtists().getOrNull(0)),
                    artistCallback
            )
        }
    }
}
