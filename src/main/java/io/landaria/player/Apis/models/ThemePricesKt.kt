/*
 * Helpers for theme pricing and theme files. They pick a price entry for a language, turn a store
 * Sku price into a Price that carries sale data from a server list, and format amounts. They also
 * read theme build numbers from installed packages or preferences.
 */
package io.landaria.player.Apis.models

import android.content.pm.PackageManager
import io.landaria.player.App
import io.landaria.player.Fragments.PrefFragment
import org.solovyev.android.checkout.Sku
import java.io.File
import java.text.DecimalFormat

val supportedLanguages = arrayListOf("en", "ru")

/**
 * Tries the requested language, then the first "en" entry, then the first element; throws
 * NoSuchElementException on an empty list.
 */
fun List<Price>.priceByLanguage(lang: String = PrefFragment.getLanguageCode()): Price {
    return this.firstOrNull { it.lang.equals(lang, true) }
            ?: this.firstOrNull { it.lang.equals("en", true) }
            ?: this.first()
}

fun Sku.Price.getPriceAndAddSaleIfNeed(
        list: List<Price>? = null): Price {
    // The Sku amount is in micro-units, so 4990000 becomes 4.99.
    val realPrice = this.amount / 1e6
    // Sale data is copied only when the currency matches ignoring case and the amount is exactly
    // equal as a double; otherwise oldPrice is 0.0 and sale is 0.
    val price = list?.firstOrNull { it.currency.equals(currency, true) && realPrice == it.amount }
    return Price(
            "",
            realPrice,
            currency,
            price?.oldPrice ?: 0.0,
            price?.sale ?: 0
    )
}

fun Price.displayPrice() = formatPrice(this, this.amount)

fun Price.displayOldPrice() = formatPrice(this, this.oldPrice)

private fun formatPrice(price: Price, displayAmount: Double): String {
    // "0.##" drops trailing zeros: 4.50 with "usd" gives "4.5 USD", and 199.0 gives "199 USD".
    return "${DecimalFormat("0.##").format(displayAmount)} ${price.currency.uppercase()}"
}

/**
 * The key lowercases the name, so "Dark" and "dark" share one entry; returns 0 when unset.
 */
fun getThemeBuildNumber(name: String) = App.preferences.getInt("build_number_theme_${name.lowercase()}", 0)

fun setThemeBuildNumber(name: String, value: Int) =
        App.preferences.edit().putInt("build_number_theme_${name.lowercase()}", value).apply()

fun getThemeBuildVersion(themePackage: String): Int {
    return try {
        App.instance.packageManager.getPackageInfo(themePackage, 0).versionCode
    } catch (e: PackageManager.NameNotFoundException) {
        // For a package that isn't installed, falls back to the stored build number keyed by the
        // last dot segment, e.g. "dark" for "io.x.dark".
        getThemeBuildNumber(themePackage.substringAfterLast('.'))
    }
}

// Takes the third '-'-separated part of the file name, drops its extension and a leading 'b'
fun String.getThemeBuildVersionFromName(): Int {
    // Throws when there are fewer than three parts or the rest is not a number;
    // "theme-dark-b12.landaria" gives 12.
    var version = split("-")[2]

    val posOfDot = version.indexOf('.')
    if (posOfDot > 0) {
        version = version.substring(0, posOfDot)
    }

    if (version[0] == 'b') {
        version = version.substring(1)
    }

    return version.toInt()
}

fun getThemeFile(id: String): File {
    val file = File(App.instance.filesDir, "themes")
    // Creates the themes folder before returning the path; the file itself is not created.
    file.mkdirs()
    return File(file, "$id.landaria")
}

fun getThemeTempFile(name: String) = File(App.instance.cacheDir, "$name.temp")
