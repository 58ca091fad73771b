/*
 * Helpers for the store screen of the player app. loadPricesForTheme joins a Google Play product
 * query with monetization settings. It then settles each paid entry in one of two ways: an owned
 * SKU is reported as purchased at once, and anything else goes through an optional ThemeLoader and
 * then checkSite, which checks a stored code or bind with LandariaApi. Prices are passed on only
 * when those license checks fail. Theme downloads resolve a URL, write to a temp file and move it
 * over the real theme file on completion, while smaller helpers trim version codes, watch package
 * installs, build rounded backgrounds and pick one language out of tagged text.
 */
package io.landaria.player.Activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.Xml
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.marketing.dialogs.DialogUtils
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.landaria.player.AbsMainActivity
import io.landaria.player.App
import io.landaria.player.BuildConfig
import io.landaria.player.R
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.extractThemeUrl
import io.landaria.player.Apis.models.MonetizationData
import io.landaria.player.Apis.models.Price
import io.landaria.player.Apis.models.StoreEntryData
import io.landaria.player.Apis.models.getPriceAndAddSaleIfNeed
import io.landaria.player.Apis.models.getThemeFile
import io.landaria.player.Apis.models.getThemeTempFile
import io.landaria.player.Apis.models.getThemeBuildVersionFromName
import io.landaria.player.Apis.models.setThemeBuildNumber
import io.landaria.player.Helpers.GooglePlayPurchaseChecker
import io.landaria.player.Helpers.Monetization
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.DeviceUtils
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.debounceFirst
import io.landaria.player.Utils.printDebug
import java.io.ByteArrayInputStream
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import org.xmlpull.v1.XmlPullParser

fun currentVersionCode(): Int {
    val context = App.instance
    // The app's own version code with its first two digits removed by dropFirst, so 1234567
    // becomes 34567; this trimmed value is what downloadThemeFromUrl passes to extractThemeUrl.
    return dropFirst(PackageUtils.getVersionCode(context.packageName, context), 2)
}

// Drops the first [start] digits of [number]; returns [number] unchanged if it is not longer than that
fun dropFirst(number: Int, start: Int): Int {
    // Works on the decimal text, so leading zeros left after the cut are lost when parsed back:
    // dropFirst(1005, 2) gives 5.
    val s = Integer.toString(number)
    // Worked number: dropFirst(1234567, 2) takes "1234567".substring(2) = "34567" and returns
    // 34567, while dropFirst(12, 2) returns 12 because the text is not longer than start.
    return if (s.isNotEmpty() && s.length > start) s.substring(start, s.length).toInt() else number
}

/**
 * The receiver is registered here and returned; the caller owns it and must unregister it with the
 * same context.
 */
fun registerPackageReceiver(context: Context, onIntent: ((String) -> Unit)): BroadcastReceiver {
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val data = intent.dataString
            if (!TextUtils.isEmpty(data)) {
                // The !! cannot fail because TextUtils.isEmpty returns true for null, so a null
                // dataString never reaches this line.
                var newData = data!!
                // Package broadcasts carry a URI such as "package:com.example.app", so the
                // callback receives just "com.example.app".
                if(newData.startsWith("package:"))
                    newData = newData.substring("package:".length)
                onIntent(newData)
            }
        }
    }
    val appFilter = IntentFilter()
    appFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
    appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED)
    // Package added and removed broadcasts come with package: data URIs, and a filter without this
    // scheme would not match them.
    appFilter.addDataScheme("package")
    context.registerReceiver(broadcastReceiver, appFilter)

    return broadcastReceiver
}

fun createRoundedBackground(color: Int, radius: Float): Drawable {
    val drawable = GradientDrawable()
    drawable.setColor(color)
    drawable.cornerRadius = radius
    return drawable
}

/**
 * Each emitted string goes through extractThemeUrl with the theme name and currentVersionCode(),
 * and the resulting URL is flat-mapped into the Int stream of downloadThemeFile.
 */
fun Observable<String>.downloadThemeFromUrl(themeName: String): Observable<Int> {
    return this
            .map { it.extractThemeUrl(themeName, currentVersionCode()) }
            .flatMap { downloadThemeFile(themeName, it) }
}

// Picks the text for the given language out of "<lang>text</lang>" blocks, falling back to another language or the whole string
fun String.extractRightLanguage(lang: String): String {
    try {
        // The input may hold several sibling language elements, so it is wrapped to give the
        // parser the single root element XML requires.
        val xml = "<root>$this</root>"
        ByteArrayInputStream(xml.toByteArray()).use { inputStream ->
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(inputStream, null)
            parser.nextTag()
            var tag: String? = null
            val languagesSet = hashSetOf<String>()
            parser.require(XmlPullParser.START_TAG, null, "root")
            while (true) {
                when (parser.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    XmlPullParser.START_TAG -> {
                        // Only direct children of root (depth 2) count as language tags; tags
                        // nested inside a language block are skipped.
                        if (parser.depth != 2) continue
                        val lng = parser.name
                        if (lng == lang) {
                            tag = lang
                            // This break leaves the while loop, so parsing stops at the first
                            // exact match.
                            break
                        } else
                            languagesSet.add(lng)
                    }
                }
            }
            if (tag == null && languagesSet.isNotEmpty())
                // With no exact match, DialogUtils.chooseLanguage picks one of the other languages
                // seen; for "<en>Hi</en><de>Hallo</de>" and lang "fr", the set is {en, de}.
                tag = DialogUtils.chooseLanguage(lang, languagesSet.toList())

            // Plain text with no child tags leaves both tag and the set empty, so the whole string
            // is returned.
            if (tag == null) return this

            fun extractTag(tag: String): String? {
                val openTag = "<$tag>"
                val closeTag = "</$tag>"

                // The text is cut with plain indexOf on the original string, not with the parser,
                // so the first occurrence of the tag wins: "<en>Hi</en><de>Hallo</de>" with "de"
                // yields "Hallo".
                val startIndex = this.indexOf(openTag)
                if (startIndex < 0) return null
                // If the closing tag is absent, indexOf returns -1 and substring throws, which
                // lands in the catch and yields the whole string.
                return this.substring(startIndex + openTag.length, this.indexOf(closeTag))
            }

            return extractTag(tag) ?: this
        }
    } catch (e: Exception) {
        // Malformed markup, such as a bare '&', ends up here and falls through to return the
        // original text.
        e.printDebug()
    }
    return this
}

fun BaseActivity.checkSite(entryData: StoreEntryData, onSuccess: () -> Unit, onFailure: (CheckSiteException) -> Unit) {
    // A purchased entry is accepted without any server check while the device is offline.
    if (!DeviceUtils.isNetworkConnected() && entryData.isPurchased)
        onSuccess()
    else {
        val id = entryData.id
        // The entry counts as activated by code when its key entry holds "ok"; otherwise a bind
        // stored for the entry, or else the global "bind" value, allows the check.
        val isActivatedByCode = securePreferences().getString(id + AbsMainActivity.keySuffix).equals("ok")
        var bind = securePreferences().getString(id + AbsMainActivity.bindSuffix)
        if (TextUtils.isEmpty(bind))
            bind = securePreferences().getString("bind")
        if (isActivatedByCode || !TextUtils.isEmpty(bind)) {
            val code = securePreferences().getString(id + StoreEntryData.codeSuffix)
            if (code == null && bind == null)
                // Both values missing means there is nothing to send to checkThemeLicense, so the
                // call is not made.
                onFailure(CheckSiteException("Theme was activated via code, but code or bind is null", null))
            else
                Async.fromCallable(Callable { LandariaApi.checkThemeLicense(code, entryData.id, bind) })
                        .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                        .subscribe({ isSuc ->
                            when {
                                // Results are delivered only while the activity lives, since
                                // bindUntilEvent ends the subscription on ON_DESTROY.
                                isSuc -> onSuccess()
                                else -> {
                                    // A rejected license calls entryData.clearPreferences() before
                                    // the failure is reported.
                                    entryData.clearPreferences()
                                    onFailure(CheckSiteException(ResourceUtils.getStringById(R.string.site_loading_error), null))
                                }
                            }
                        }, {
                            it.printDebug()
                            when {
                                // When the license call itself fails, a purchased entry is still
                                // accepted, and an unpurchased one fails with the error as cause.
                                !entryData.isPurchased -> onFailure(CheckSiteException(null, it))
                                else -> onSuccess()
                            }
                        })
        } else {
            onFailure(CheckSiteException("Theme wasn't activated before by a code or bind", null))
        }
    }
}

fun BaseActivity.loadPricesForTheme(themeLicenseCheckers: List<ThemeLoader>,
                                    inApps: List<String>,
                                    itemsToCheck: List<StoreEntryData>,
                                    onPurchased: (StoreEntryData, Boolean) -> Unit,
                                    setPrice: (StoreEntryData, Price?, CheckSiteException?, MonetizationData?) -> Unit,
                                    googlePlayPurchaseChecker: GooglePlayPurchaseChecker) {
    // Marks the SKU as not owned and, when it was the last package name, moves lastPackageName to
    // the in-app id before passing the price on; packageNames must be non-empty because first()
    // throws otherwise.
    val trackPrice: (StoreEntryData, Price?, CheckSiteException, MonetizationData?) -> Unit = { it, price, checkSiteException, monetization ->
        it.inAppId?.let { sku ->
            googlePlayPurchaseChecker.trackSku(sku, false)
        }
        if (GooglePlayPurchaseChecker.lastPackageName == it.packageNames.first())
            GooglePlayPurchaseChecker.lastPackageName = it.inAppId
        setPrice(it, price, checkSiteException, monetization)
    }

    // Only in-app purchases with a SKU are tracked as owned; site or loader confirmations just
    // notify.
    val notifyPurchased: (StoreEntryData, Boolean) -> Unit = { it, isInApp ->
        val sku = it.inAppId
        if (isInApp && sku != null)
            googlePlayPurchaseChecker.trackSku(sku, true)
        onPurchased(it, isInApp)
    }

    // Both sources must emit before anything runs; a product query slower than 20 seconds errors
    // the zip and sends every entry to the error branch.
    Observable
            .zip(
                    googlePlayPurchaseChecker.queryProducts(inApps).timeout(20, TimeUnit.SECONDS),
                    Monetization.instance.loadMonetization().getObservable(),
                    BiFunction { t1: GooglePlayPurchaseChecker.PurchaseSnapshot, t2: MonetizationData -> MonetizationProducts(t2, t1) }
            )
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ products ->
                itemsToCheck.forEach {
                    // Entries whose type is not "paid" get no callback at all.
                    if (it.type != "paid") return@forEach
                    // priceOnFailGooglePlay is the store price shown only if every license path
                    // fails: the ThemeLoader for this entry runs first, checkSite runs if it fails
                    // or none exists, and trackPrice runs if checkSite fails.
                    val checkPrice = { priceOnFailGooglePlay: Price? ->
                        val checkSiteInner = {
                            checkSite(it, {
                                notifyPurchased(it, false)
                            }, { exception ->
                                trackPrice(it, priceOnFailGooglePlay, exception, products.monetization)
                            })
                        }
                        val themeLoader = themeLicenseCheckers.firstOrNull { m -> m.theme == it }
                        if (themeLoader != null) {
                            // The loader's success reports a non-in-app purchase; its failure
                            // falls back to checkSite.
                            themeLoader.setCallbacks({
                                notifyPurchased(it, false)
                            }, { checkSiteInner() })

                            themeLoader.load()
                        } else {
                            checkSiteInner()
                        }
                    }
                    val sku = it.inAppId
                    if (sku.isNullOrEmpty()) {
                        // Without a SKU there is no store price, so a failed license check reports
                        // a null price.
                        checkPrice(null)
                    } else {
                        // Ownership on Google Play settles the entry directly, skipping the loader
                        // and site checks.
                        if (products.products.isOwned(sku)) {
                            googlePlayPurchaseChecker.trackSku(sku, true)
                            notifyPurchased(it, true)
                        } else {
                            var price: Price? = null
                            // A store price is offered only when monetization allows in-app buying
                            // and the build is the Google Play version; otherwise the price stays
                            // null.
                            if (products.monetization.showBuyInApp && BuildConfig.GOOGLE_PLAY_VERSION) {
                                val pr = products.products.getPurchaseDetails(sku)
                                if (pr != null) {
                                    price = pr.getPriceAndAddSaleIfNeed(it.saleInApp)
                                }
                            }
                            checkPrice(price)
                        }
                    }
                }
            }, { err ->
                err.printDebug()
                // No product or monetization data exists here, so purchased entries are confirmed
                // as they are, and the rest get a null price with the zip error wrapped as the
                // cause.
                itemsToCheck.forEach {
                    if (it.type != "paid") return@forEach

                    if (it.isPurchased) {
                        notifyPurchased(it, false)
                    } else {
                        trackPrice(it, null, CheckSiteException(null, err), null)
                    }
                }
            })
}

fun downloadThemeFile(themeName: String, themeUrl: String): Observable<Int> {
    // The download writes to a temp file, so an interrupted download leaves the current theme file
    // untouched.
    val observable = CoverUtils.downloadFile(themeUrl, getThemeTempFile(themeName))
            .doOnComplete {
                // The build number comes from the URL and is recorded before the move.
                setThemeBuildNumber(themeName, themeUrl.getThemeBuildVersionFromName())
                getThemeFile(themeName).delete()
                // The old file is deleted first so the rename can take its place; a failed rename
                // throws inside doOnComplete, which reaches subscribers as an error instead of
                // completion.
                val moved = getThemeTempFile(themeName).renameTo(getThemeFile(themeName))
                if (!moved) {
                    throw IllegalStateException("Unable to move file")
                }
            }

    // The progress stream is passed through debounceFirst with a 20 millisecond window.
    return observable.debounceFirst(20, TimeUnit.MILLISECONDS)
}
