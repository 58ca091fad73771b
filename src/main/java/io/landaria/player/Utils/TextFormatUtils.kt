/*
 * Display-text helpers for localized durations, numbers, HTML-decoded text, truncation and
 * string-resource fallbacks for missing titles, artists and albums.
 */
package io.landaria.player.Utils

import android.content.res.Resources
import android.text.Html
import android.text.TextUtils
import io.landaria.player.R
import java.text.DecimalFormat

/**
 * duration is in seconds, and leftover seconds above 30 round the minutes up: 3690 s gives 1 hour
 * 1 minute, while 3599 s gives 59 + 1 = 60 minutes, which carries into 1 hour 0 minutes.
 */
fun formatDuration(duration: Int): String {
    var hours = duration/3600
    var minutes = duration % 3600 / 60
    if (duration % 60 > 30) minutes++
    if (minutes == 60) {
        hours++
        minutes = 0
    }

    return ((if (hours > 0) "${hours} ${ResourceUtils.getStringById(R.string.hour)} " else "")
            + "${minutes} ${ResourceUtils.getStringById(R.string.minute)}")
}

fun formatNumber(integer: Int?, decimalFormat: DecimalFormat = DecimalFormat()): String {
    return if (integer == null) "" else decimalFormat.format(integer)
}

fun String.decodeHtml(): String {
    return Html.fromHtml(this).trim().toString()
}

fun orStringRes(string: String?, res: Int): String {
    return if (string.isNullOrEmpty()) {
        ResourceUtils.getStringById(res)
    } else {
        string
    }
}

fun truncate(source: String?, limit: Int): String? {
    if (source.isNullOrEmpty() || source.length <= limit) {
        return source
    }
    // The result is exactly limit characters including the two dots, so limit must be at least 2.
    return source.substring(0, limit - 2) + ".."
}

fun isEmptyOrUnknown(str: String?): Boolean {
    return TextUtils.isEmpty(str) || str == "<unknown>"
}

fun checkUrl(url: String?) {
    // Throws NotFoundException for empty or "null" text; HttpUrl.get throws
    // IllegalArgumentException for anything it cannot parse.
    if (url.isNullOrEmpty() || url == "null") {
        throw Resources.NotFoundException()
    } else {
        // parse link
        okhttp3.HttpUrl.get(url)
    }
}

fun getAlbumOrDefault(album: String?): String {
    // Besides empty input, the literal "unknown album" also maps to the localized fallback.
    return if (album.isNullOrEmpty() || album == "unknown album") {
        ResourceUtils.getStringById(R.string.unknown_album)
    } else {
        album
    }
}

fun getArtistOrDefault(artist: String?): String {
    return orStringRes(artist, R.string.unknown_artist)
}

fun getTitleOrDefault(title: String?): String {
    return orStringRes(title, R.string.unknown_title)
}
