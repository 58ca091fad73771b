/*
 * Builds string keys for audio by joining a type prefix with the artist, album and artist-name
 * parts. There are two key types: title keys join whichever parts are non-empty, and album keys
 * need an album and are null without one. identifiers builds one key per type and drops the nulls,
 * and identifiersFromList repeats this for each artist and merges the results.
 */
package io.landaria.player.Utils

import io.landaria.player.Datas.main.AbsAudio

object IdentifierBuilder {
    const val TITLE_TYPE = "title_"
    const val ALBUM_TYPE = "album_"

    /**
     * This order fixes the order of the lists that identifiers returns: the title key first, then
     * the album key.
     */
    private val identifierTypes = arrayOf(TITLE_TYPE, ALBUM_TYPE)

    /**
     * audio.album is passed in the album position.
     */
    fun identifier(audio: AbsAudio, type: String = TITLE_TYPE) =
        buildIdentifier(audio.artist2, audio.artistName, audio.album, type)

    private fun validateType(type: String) {
        if (type !in identifierTypes) {
            throw IllegalArgumentException("Invalid identifierType = $type")
        }
    }

    /**
     * Validates first, so an unknown type throws rather than returning false.
     */
    private fun isIdentifierValid(type: String, album: String?): Boolean {
        validateType(type)

        return if (type == ALBUM_TYPE) {
            !album.isNullOrEmpty()
        } else {
            true
        }
    }

    /**
     * Example: artist "A", album "B" and name "C" give "title_A_B_C" with TITLE_TYPE and
     * "album_A_B" with ALBUM_TYPE. Only a name "C" gives "title_C", and all parts empty give just
     * "title_". An empty name leaves a trailing separator, as in "title_A_B_".
     */
    fun buildIdentifier(
            artist: String?,
            originalArtistName: String?,
            album: String?,
            type: String
    ): String? {
        if (!isIdentifierValid(type, album)) return null

        val builder = StringBuilder(type)

        when (type) {
            TITLE_TYPE -> {
                if (!artist.isNullOrEmpty()) {
                    builder.append(artist)
                    builder.append("_")
                }
                if (!album.isNullOrEmpty()) {
                    builder.append(album)
                    builder.append("_")
                }
                if (!originalArtistName.isNullOrEmpty()) {
                    builder.append(originalArtistName)
                }
            }
            ALBUM_TYPE -> {
                if (!artist.isNullOrEmpty()) {
                    builder.append(artist)
                    builder.append("_")
                }
                // The album is non-empty here because isIdentifierValid returned true.
                builder.append(album)
            }
        }

        return builder.toString()
    }

    fun audioIdentifiers(audio: AbsAudio, useOriginalArtistName: Boolean): List<String> {
        return identifiers(audio.artist2, audio.artistName, audio.album, useOriginalArtistName)
    }

    fun identifiers(
            artist: String?,
            originalArtistName: String?,
            album: String?,
            useOriginalArtistName: Boolean = false
    ): List<String> {
        // mapNotNull drops the album key when the album is empty, so the list holds one or two
        // keys.
        val identifiers = identifierTypes
                .mapNotNull {
                    buildIdentifier(artist, originalArtistName, album, it)
                }
                .toList()

        if (identifiers.size > 1 && useOriginalArtistName)
            return identifiers.distinct()

        return identifiers
    }

    fun identifiersFromList(
            artists: List<String>?,
            originalArtistName: String?,
            album: String?,
            useOriginalArtistName: Boolean = false
    ): List<String> {
        // A null or empty artist list falls back to a single call with no artist. Otherwise each
        // artist adds its keys, and distinct removes keys repeated across artists: artists ["A",
        // "A"] with album "B" give "title_A_B_" and "album_A_B" once each.
        val identifiers = if (artists.isNullOrEmpty()) {
            identifiers(null, originalArtistName, album, useOriginalArtistName)
        } else {
            artists
                    .map { identifiers(it, originalArtistName, album, useOriginalArtistName) }
                    .flatten()
                    .distinct()
        }
        if (identifiers.size > 1 && useOriginalArtistName)
            return identifiers.distinct()

        return identifiers
    }
}
