/*
 * Chooses between a cached value and a network fetch, using a per-key timestamp in preferences,
 * and picks a theme download URL from a store response. getFromNetOrCache serializes its values
 * through getStringFromNetOrCache, which owns the cache rules.
 */
package io.landaria.player.Apis

import android.os.Build
import com.squareup.moshi.JsonAdapter
import io.marketing.dialogs.DialogUtils
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.landaria.player.Activities.StoreActivity
import io.landaria.player.Apis.models.UpdateRequiredException
import io.landaria.player.App
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.DeviceUtils
import org.json.JSONObject

val halfDayMillis = DialogUtils.getDayMillis() / 2

val writeReadPrefs: KeyValueStore by lazy(PrefsWriteReadFactory)

val writeReadFile: KeyValueStore by lazy(FileWriteReadFactory)

fun getStringFromNetOrCache(getFromNet : Observable<String>, prefKey: String, writeRead: KeyValueStore, cacheMillis : Int) : Observable<String> {
    val lastTimeKey = "${prefKey}_last_time"
    // This is read when the call is made, not on subscription; 0 means nothing has been cached
    // yet.
    val lastUpdateTime = App.preferences.getLong(lastTimeKey, 0)
    val cachedString = Observable.fromCallable({
        writeRead.getValue(prefKey)!!
    }).doOnError {
        App.preferences.edit().remove(lastTimeKey).apply()
    }

    // Example: with a stamp of 1000 and cacheMillis of 500, the cache is returned at 1400, and at
    // 1600 only if the device is offline.
    if (lastUpdateTime != 0L) {
        // cache can be used
        if (cacheMillis + lastUpdateTime > System.currentTimeMillis() || !DeviceUtils.isNetworkConnected()) {
            return cachedString
        }
    }
    val netSource = getFromNet
            .subscribeOn(Schedulers.io())
            .map {
                App.preferences.edit().putLong(lastTimeKey, System.currentTimeMillis()).apply()
                writeRead.putValue(prefKey, it)
                it
            }
    // With no earlier fetch there is no cache to fall back on, so network errors pass straight
    // through.
    if (lastUpdateTime == 0L)
        return netSource
    else
        return netSource
                .onErrorResumeNext(cachedString)
}

fun <T> getFromNetOrCache(getFromNet : Observable<T>, prefKey: String, writeRead: KeyValueStore, cacheMillis: Int, adapter : JsonAdapter<T>) : Observable<T> {
    // Values make a round trip through JSON so that the store holds strings.
    return getStringFromNetOrCache(getFromNet.map {
        adapter.toJson(it)!!
    }, prefKey, writeRead, cacheMillis).map {
        adapter.fromJson(it)!!
    }
}

fun String.extractThemeUrl(themeName: String, playerVersion: Int): String {
    AppLogger.warn("store: extractThemeUrl themeName = $themeName, playerVersion = $playerVersion")
    val response = JSONObject(this).getJSONObject("response")
    val themeObjects = response.getJSONArray(themeName.lowercase())
    val keyName = if (Build.VERSION.SDK_INT >= 21) "url_21" else "url_19"
    // Scans from the end, and the first entry with fromVersion <= playerVersion wins. Example:
    // fromVersions 10, 20, 30 with player 25 pick 20; player 5 reaches index 0 and throws.
    for (i in (0 until themeObjects.length()).reversed()) {
        val obj = themeObjects.getJSONObject(i)
        val fromVersion = obj.getInt("fromVersion")
        if (i == 0 && fromVersion > playerVersion) {
            throw UpdateRequiredException()
        }
        if (fromVersion <= playerVersion) {
            val url = obj.getString(keyName)
            val buildNumber = obj.getInt("build-number")
            if (!StoreActivity.isThemeFresh("io.landaria.player.skin.${themeName.lowercase()}", buildNumber))
                throw Exception("There's no updates")
            return url
        }
    }
    // Reached only when the theme array is empty.
    throw Exception("there's no correct theme for this version of the player")
}
