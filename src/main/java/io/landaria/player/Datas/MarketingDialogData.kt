/*
 * Parses server JSON into marketing dialogs and decides whether each one may be shown to the
 * current user. parseJson and parseItems read a top-level language list and an items array. Each
 * item keeps only the content variants for listed languages, plus optional conditions from its
 * "depends" object. canShow tests those conditions in turn and returns false at the first that
 * fails: language group, days since install, license state, required apps, excluded apps and app
 * version range. findContent then picks the variant to display for a language.
 */
package io.landaria.player.Datas

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import io.landaria.player.Activities.currentVersionCode
import io.landaria.player.Apis.models.getThemeFile
import io.landaria.player.App
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.Datas.enums.isAvailable
import io.landaria.player.Fragments.PrefFragment
import io.landaria.player.Helpers.AppLogger
import io.landaria.player.Utils.PackageUtils
import io.landaria.player.vk.data.VkAccount

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MarketingDialogData : Parcelable {
    val id: Int
    val buttonEvents: String

    val contents: ArrayList<MarketingDialogContentData>

    /**
     * Null when "depends" has no "apps" array; canShow treats null and empty alike as no
     * requirement. noApps and langs below follow the same rule.
     */
    private var apps: ArrayList<String>? = null
    private var noApps: ArrayList<String>? = null

    private var langs: ArrayList<String>? = null
    /**
     * day, trial and version stay null when their key is absent from "depends", and canShow then
     * skips that check.
     */
    private var day: Int? = null
    private var trial: Boolean? = null
    private var version: String? = null
    var userEvents: String? = null
        private set

    /**
     * Only the exact value "and" switches canShow to the stricter exclusion rule; optString yields
     * an empty string when the key is absent, which selects the default rule.
     */
    private var noAppsCondition: String? = null

    /**
     * "id" is required and getInt throws if it is missing; button_events and user_events fall back
     * to empty strings.
     */
    constructor(obj: JSONObject, langs: List<String>) {
        id = obj.getInt("id")
        buttonEvents = obj.optString("button_events")
        userEvents = obj.optString("user_events")

        contents = ArrayList()
        // Languages with no object in this item are skipped, so contents follows the order of the
        // top-level list and contents[0] is findContent's fallback.
        for (lang in langs) {
            val contentObj = obj.optJSONObject(lang) ?: continue
            contents.add(MarketingDialogContentData(contentObj, lang))
        }

        val depends = obj.optJSONObject("depends")
        if (depends != null) {
            // Количество дней после инсталла
            day = if (depends.has("day_from_install")) depends.optInt("day_from_install") else null
            trial = if (depends.has("trial")) depends.optBoolean("trial") else null
            version = if (depends.has("version")) depends.optString("version") else null

            var `is`: JSONArray? = depends.optJSONArray("apps")
            if (`is` != null) {
                apps = ArrayList(`is`.length())
                for (i in 0 until `is`.length()) {
                    apps!!.add(`is`.optString(i))
                }
            }

            noAppsCondition = depends.optString("no_apps_condition")

            `is` = depends.optJSONArray("no_apps")
            if (`is` != null) {
                noApps = ArrayList(`is`.length())
                for (i in 0 until `is`.length()) {
                    noApps!!.add(`is`.optString(i))
                }
            }

            `is` = depends.optJSONArray("lang")
            if (`is` != null) {
                this.langs = ArrayList(`is`.length())
                for (i in 0 until `is`.length()) {
                    this.langs!!.add(`is`.optString(i))
                }
            }
        }
    }

    // Format "[from;to]": a square bracket includes its bound, any other bracket excludes it, -1 leaves that side open
    private fun checkVersion(versionStr: String): Boolean {
        val firstEqualScope = versionStr[0] == '['
        val lastEqualScope = versionStr[versionStr.length - 1] == ']'
        val dividerIndex = versionStr.indexOf(';')
        // A divider before index 2 leaves no digits for the lower bound, e.g. "[;5]" has ';' at
        // index 1 and is rejected.
        if (dividerIndex < 2) {
            return false
        }

        val currentVersion = currentVersionCode()
        val fromVersion: Int
        val toVersion: Int

        // The upper bound ends before the last character, which drops the closing bracket.
        // Non-numeric bounds are logged and make the range not match.
        try {
            fromVersion = versionStr.substring(1, dividerIndex).toInt()
            toVersion = versionStr.substring(dividerIndex + 1, versionStr.length - 1).toInt()
        } catch (e: NumberFormatException) {
            AppLogger.logException(e)
            return false
        }

        AppLogger.debug("fromVersion = $fromVersion toVersion = $toVersion currentVersion = $currentVersion firstEqualScope = $firstEqualScope lastEqualScope = $lastEqualScope")
        // Example "[100;200)": 100 passes the inclusive lower bound, 150 passes, and 200 fails the
        // exclusive upper bound. A bound of -1, as in "[-1;300]", skips that side.
        if (fromVersion != -1) {
            if (firstEqualScope) {
                if (currentVersion < fromVersion) {
                    return false
                }
            } else {
                if (currentVersion <= fromVersion) {
                    return false
                }
            }
        }

        if (toVersion != -1) {
            if (lastEqualScope) {
                if (currentVersion > toVersion) {
                    return false
                }
            } else {
                if (currentVersion >= toVersion) {
                    return false
                }
            }
        }

        return true

    }

    /** The button event (buttonEvents). */
    val action get() = buttonEvents

    /** findContent for the app's language. */
    fun getContent(lang: String) = findContent(lang)

    /**
     * Returns null for no contents or an empty language. Otherwise it returns the first variant in
     * the same group, else the first variant. With variants en and ru, app language uk gets ru and
     * de gets en.
     */
    fun findContent(lang: String): MarketingDialogContentData? {
        if (contents.size == 0 || TextUtils.isEmpty(lang))
            return null

        return contents
                .firstOrNull { isSameLangGroup(lang, it.lang) } ?: contents[0]
    }

    /**
     * With no "depends" object every condition is null and this returns true.
     */
    fun canShow(daysFromInstall: Int, license: ResolvedLicense): Boolean {
        val pm = App.instance.packageManager
        val currentLang = PrefFragment.getLanguageCode()

        // An empty list counts as no language restriction.
        if (langs != null) {
            if (langs!!.size > 0) {
                var contains = false
                for (lang in langs!!) if (isSameLangGroup(currentLang, lang)) {
                    contains = true
                    break
                }

                if (!contains) {
                    AppLogger.debug("stelliodialog: false because of current lang = $currentLang")
                    return false
                }
            }
        }

        // day is a minimum age: with day 3, daysFromInstall 2 hides the dialog and 3 shows it.
        if (day != null && day!! > daysFromInstall) {
            AppLogger.debug("stelliodialog: false because of DAY from install " + day!! + " needToBe <= " + daysFromInstall)
            return false
        }

        // trial true hides the dialog while the license is available; trial false hides it while
        // the license is Locked.
        if (trial != null && (trial!! && license.isAvailable() || !trial!! && license == ResolvedLicense.Locked)) {
            AppLogger.debug("stelliodialog: false because of trial " + trial!!)
            return false
        }

        // "vk" is not a package: it counts as installed when the saved VK account is authorized.
        // Any other name counts when the package is installed or a matching skin file exists.
        val isAppInstalled = { packageName: String ->
            if (packageName == "vk") VkAccount.load().isAuthorized else PackageUtils.isInstalled(App.instance, packageName) || isSkinInstalled(packageName)
        }

        // At least one listed app must be present.
        if (apps != null)
            if (apps!!.size > 0)
                if (!apps!!.any { isAppInstalled(it) }) {
                    AppLogger.debug("stelliodialog: false because of app is NOT installed")
                    return false
                }


        if (noApps != null)
            if (noApps!!.size > 0)
                // With "and", any single installed excluded app hides the dialog.
                if ("and" == noAppsCondition) {
                    for (app in noApps!!)
                        if (isAppInstalled(app))
                            return false
                } else{
                    // Under the default rule the dialog is hidden only when every excluded app is
                    // installed; one missing app is enough to show it.
                    if (!noApps!!.any { !isAppInstalled(it) }) {
                        AppLogger.debug("stelliodialog: false because of app is installed")
                        return false
                    }
                }

        if (version != null)
            // Strings shorter than 5 characters are ignored; "[1;2]" is the shortest form checked.
            if (version!!.length >= 5)
                if (!checkVersion(version!!)) {
                    AppLogger.debug("stelliodialog: false because of version = " + version!!)
                    return false
                }

        return true
    }

    fun isSkinInstalled(packageName: String): Boolean {
        // The skin file is named after the last package segment, e.g. "io.landaria.player.skin.x"
        // checks getSkinFile("x").
        if (packageName.startsWith("io.landaria.player.skin"))
            return getThemeFile(packageName.substringAfterLast('.')).exists()
        else return false
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * writeValue keeps null for day and trial, so an absent condition stays absent after
     * unparceling; the field order must match the Parcel constructor.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(buttonEvents)
        dest.writeTypedList(contents)
        dest.writeStringList(apps)
        dest.writeStringList(noApps)
        dest.writeStringList(langs)
        dest.writeValue(day)
        dest.writeValue(trial)
        dest.writeString(version)
        dest.writeString(userEvents)
        dest.writeString(noAppsCondition)
    }

    constructor(`in`: Parcel) {
        id = `in`.readInt()
        buttonEvents = `in`.readString()
        contents = `in`.createTypedArrayList(MarketingDialogContentData.CREATOR)
        apps = `in`.createStringArrayList()
        noApps = `in`.createStringArrayList()
        langs = `in`.createStringArrayList()
        // readValue returns null where null was written, restoring the skipped-check state.
        day = `in`.readValue(Int::class.java.classLoader) as Int?
        trial = `in`.readValue(Boolean::class.java.classLoader) as Boolean?
        version = `in`.readString()
        userEvents = `in`.readString()
        noAppsCondition = `in`.readString()
    }

    companion object {
        var joinVkGroup = "join_vk_group"
            private set
        var thegrandUnlocked = "thegrand_unlocked"
            private set
        var openPremiumTheme = "open_premium_theme"
            private set
        var selectMenu = "select_menu"
            private set
        /** The button_events value whose click opens the purchase screen. */
        const val actionPurchase = "purchase"

        @JvmField
        val CREATOR: Parcelable.Creator<MarketingDialogData> = object : Parcelable.Creator<MarketingDialogData> {
            override fun createFromParcel(parcel: Parcel): MarketingDialogData {
                return MarketingDialogData(parcel)
            }

            override fun newArray(size: Int): Array<MarketingDialogData?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Builds a new set on every access.
         */
        val cisLanguages: HashSet<String>
            get() {
                val list = HashSet<String>()
                list.add("ru")
                list.add("be")
                list.add("uk")
                list.add("kk")
                return list
            }

        /**
         * Languages match when both are in the set or both are outside it, so "en" matches "de"
         * but not "ru".
         */
        fun isSameLangGroup(appLang: String, dialogLang: String): Boolean {
            val c = cisLanguages
            return c.contains(appLang) == c.contains(dialogLang)
        }

        /**
         * "lang" and "items" are required. Any malformed item throws and discards the whole list.
         */
        @Throws(JSONException::class)
        fun parseItems(obj: JSONObject): ArrayList<MarketingDialogData> {
            val langsJa = obj.getJSONArray("lang")
            val langs = ArrayList<String>(langsJa.length())
            for (i in 0 until langsJa.length()) {
                langs.add(langsJa.getString(i))
            }

            val items = obj.getJSONArray("items")
            val dialogs = ArrayList<MarketingDialogData>(items.length())
            for (i in 0 until items.length()) {
                val itemObj = items.getJSONObject(i)
                dialogs.add(MarketingDialogData(itemObj, langs))
            }

            return dialogs
        }

        /**
         * An unparsable string makes the JSONObject constructor throw JSONException to the caller.
         */
        fun parseJson(json: String): ArrayList<MarketingDialogData> {
            return parseItems(JSONObject(json))
        }
    }
}
