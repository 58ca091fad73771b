/*
 * Describes one marketing dialog campaign: its id, event strings, per-language contents and
 * optional targeting rules read from a "depends" object. parseList builds these from a JSON
 * document whose top-level language list decides which content blocks each item keeps, and in what
 * order. needShowRightNow checks the targeting rules against a DataSupplier and the app Context,
 * and getContentForLang picks the content to display. Items are Parcelable so they can be passed
 * between Android components.
 */
package io.marketing.dialogs

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log

import org.json.JSONException
import org.json.JSONObject

class MarketingDialogData : Parcelable {
    val id: Int
    val buttonEvents: String
    val userEvents: String?
    val contents: ArrayList<MarketingDialogContentData>

    /**
     * The targeting fields below stay null when the JSON lacks their key, and needShowRightNow
     * skips a rule whose field is null.
     */
    private var apps: ArrayList<String>? = null
    private var noApps: ArrayList<String>? = null
    var interval: Int? = null
        private set
    private var langs: ArrayList<String>? = null
    private var dayFromInstall: Int? = null
    private var trial: Boolean? = null
    private var version: String? = null
    private var noAppsCondition: String? = null

    constructor(json: JSONObject, langs: List<String>) {
        this.id = json.getInt("id")
        this.buttonEvents = json.optString("button_events")
        this.userEvents = json.optString("user_events")

        // as? Int keeps the value only when org.json stored it as an Int; a quoted "30" or a Long
        // becomes null.
        this.interval = json.opt("interval") as? Int

        this.contents = ArrayList()
        // Contents follow the order of langs and skip languages that have no block, so contents[0]
        // is the first listed language present, which is the fallback in getContentForLang.
        for (lang in langs) {
            val contentJson = json.optJSONObject(lang)
            if (contentJson != null) {
                this.contents.add(MarketingDialogContentData(contentJson, lang))
            }
        }

        val depends = json.optJSONObject("depends")
        if (depends != null) {
            // The has() guards keep an absent key as null rather than the optInt or optBoolean
            // default, so "not set" stays distinct from 0 or false.
            this.dayFromInstall = if (depends.has("day_from_install")) depends.optInt("day_from_install") else null
            this.trial = if (depends.has("trial")) depends.optBoolean("trial") else null
            this.version = if (depends.has("version")) depends.optString("version") else null

            var apps = depends.optJSONArray("apps")
            if (apps != null) {
                val size = apps.length()
                this.apps = ArrayList(size)
                for (i in 0 until size) {
                    this.apps!!.add(apps.optString(i))
                }
            }

            // This is set even when the key is absent (optString's default), so any value other
            // than "and" selects the all-present rule in needShowRightNow.
            this.noAppsCondition = depends.optString("no_apps_condition")

            apps = depends.optJSONArray("no_apps")
            if (apps != null) {
                val size = apps.length()
                this.noApps = ArrayList(size)
                for (i in 0 until size) {
                    this.noApps!!.add(apps.optString(i))
                }
            }


            val langsJson = depends.optJSONArray("lang")
            if (langsJson != null) {
                val size = langsJson.length()
                this.langs = ArrayList(size)
                for (i in 0 until size) {
                    this.langs!!.add(langsJson.optString(i))
                }
            }
        }
    }

    /**
     * Parses ranges like "[100;200)". A '[' or ']' makes that bound inclusive, any other bracket
     * makes it exclusive, and -1 leaves a bound open. For current 150 this range passes; for 200
     * it fails because ')' excludes the upper bound. A semicolon before index 2 leaves no room for
     * a lower number, so the range is rejected.
     */
    private fun matchesVersionRange(version: String, dataSupplier: DataSupplier, context: Context): Boolean {
        val firstEqualScope = version[0] == '['
        val lastEqualScope = version[version.length - 1] == ']'
        val semicolon = version.indexOf(';')
        if (semicolon < 2) return false

        val currentVersion: Int
        val fromVersion: Int
        val toVersion: Int
        // A non-numeric bound, or a NumberFormatException from getCurrentVersion, rejects the
        // dialog instead of propagating.
        try {
            currentVersion = dataSupplier.getCurrentVersion(context)
            fromVersion = version.substring(1, semicolon).toInt()
            toVersion = version.substring(semicolon + 1, version.length - 1).toInt()
        } catch (e: NumberFormatException) {
            Log.e("marketing_dialog", "error to compare versions", e)
            return false
        }

        Log.d(
            "marketing_dialog",
            "fromVersion = $fromVersion toVersion = $toVersion currentVersion = $currentVersion firstEqualScope = $firstEqualScope lastEqualScope = $lastEqualScope"
        )

        if (fromVersion != -1) {
            if (firstEqualScope) {
                if (currentVersion < fromVersion) return false
            } else {
                if (currentVersion <= fromVersion) return false
            }
        }

        if (toVersion != -1) {
            if (lastEqualScope) {
                if (currentVersion > toVersion) return false
            } else {
                if (currentVersion >= toVersion) return false
            }
        }

        return true
    }

    /**
     * Returns null when there are no contents or lang is empty. Otherwise it returns the first
     * entry StringMatcher.matches pairs with lang, else contents[0], so a non-empty lang with
     * non-empty contents always gets some content.
     */
    fun getContentForLang(lang: String): MarketingDialogContentData? {
        if (contents.size == 0) return null

        if (TextUtils.isEmpty(lang)) return null

        contents.find {
            StringMatcher.matches(lang, it.lang)
        }?.let {
            return it
        }

        return contents[0]
    }

    /**
     * Runs the rules in a fixed order and returns false at the first one that fails, logging which
     * one. A rule is skipped when its field is null or empty, or, for version, shorter than five
     * characters; true means every checked rule passed.
     */
    fun needShowRightNow(
        days: Int,
        dataSupplier: DataSupplier,
        appContext: Context
    ): Boolean {
        val currentLang = dataSupplier.getCurrentLang()
        langs
            ?.takeIf { it.size > 0 }
            ?.takeIf { !it.any { lang -> StringMatcher.matches(currentLang, lang) } }
            ?.let {
                Log.d("marketing_dialog", "false because of current lang = $currentLang")
                return false
            }

        // A dialog needing 3 days from install is hidden while days is 2 and allowed once days
        // reaches 3.
        dayFromInstall
            ?.takeIf { it > days }
            ?.let {
                Log.d("marketing_dialog", "false because of DAY from install $dayFromInstall needToBe <= $days")
                return false
            }

        trial?.let {
            val status = dataSupplier.getTrialStatus()
            // When trial is true, a status of 0 fails; when trial is false, a status of 1 fails.
            // Other status values pass both.
            if ((it && status == 0) || (!it && status == 1)) {
                Log.d("marketing_dialog", "false because of trial $trial")
                return false
            }
        }

        // Counts an app as present when it is installed or dataSupplier reports it hidden; both
        // app rules use this.
        fun isAppBlocked(packageName: String): Boolean {
            return (isAppInstalled(appContext, packageName) || dataSupplier.isAppHidden(packageName))
        }

        // Fails unless at least one listed app counts as present.
        apps?.takeIf { it.isNotEmpty() }?.let {
            if (it.none { packageName -> isAppBlocked(packageName) }) {
                Log.d("marketing_dialog", "false because of app is NOT installed $apps")
                return false
            }
        }

        noApps?.takeIf { it.isNotEmpty() }?.let {
            // With "and", any present app fails the check; otherwise it fails only when all listed
            // apps are present. For noApps [a, b] with only a installed, "and" returns false and
            // the default passes.
            if (noAppsCondition == "and") {
                for (packageName in it) {
                    if (isAppBlocked(packageName)) return false
                }
            } else {
                if (it.all { packageName -> isAppBlocked(packageName) }) {
                    Log.d("marketing_dialog", "false because of app is installed $noApps")
                    return false
                }

            }
        }

        version?.takeIf { it.length >= 5 }?.let {
            if (matchesVersionRange(it, dataSupplier, appContext).not()) {
                Log.d("marketing_dialog", "false because of version = $version")
                return false
            }
        }

        return true
    }

    override fun toString(): String {
        return "MarketingDialogData(id=$id, contents=${contents.firstOrNull()})"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the Parcel constructor exactly. writeValue carries the nullable
     * Int and Boolean fields so that null survives the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.id)
        dest.writeString(this.buttonEvents)
        dest.writeTypedList(this.contents)
        dest.writeStringList(this.apps)
        dest.writeStringList(this.noApps)
        dest.writeStringList(this.langs)
        dest.writeValue(this.dayFromInstall)
        dest.writeValue(this.trial)
        dest.writeString(this.version)
        dest.writeString(this.userEvents)
        dest.writeValue(this.interval)
        dest.writeString(this.noAppsCondition)
    }

    constructor(`in`: Parcel) {
        this.id = `in`.readInt()
        this.buttonEvents = `in`.readString()
        this.contents = `in`.createTypedArrayList(MarketingDialogContentData.CREATOR)
        this.apps = `in`.createStringArrayList()
        this.noApps = `in`.createStringArrayList()
        this.langs = `in`.createStringArrayList()
        this.dayFromInstall = `in`.readValue(Int::class.java.classLoader) as Int?
        this.trial = `in`.readValue(Boolean::class.java.classLoader) as Boolean?
        this.version = `in`.readString()
        this.userEvents = `in`.readString()
        this.interval = `in`.readValue(Int::class.java.classLoader) as Int?
        this.noAppsCondition = `in`.readString()
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<MarketingDialogData> = object : Parcelable.Creator<MarketingDialogData> {
            override fun createFromParcel(source: Parcel): MarketingDialogData? {
                return MarketingDialogData(source)
            }

            override fun newArray(size: Int): Array<MarketingDialogData?> {
                return arrayOfNulls(size)
            }
        }

        @Throws(JSONException::class)
        fun parseList(json: String): ArrayList<MarketingDialogData> {
            return parseList(JSONObject(json))
        }

        @Throws(JSONException::class)
        fun parseList(json: JSONObject): ArrayList<MarketingDialogData> {
            // The top-level "lang" and "items" arrays are required, and one malformed item throws
            // and discards the whole list.
            val langsArray = json.getJSONArray("lang")
            val langsJson = ArrayList<String>(langsArray.length())
            for (i in 0 until langsArray.length()) {
                langsJson.add(langsArray.getString(i))
            }

            val list = json.getJSONArray("items")
            val arrayList = ArrayList<MarketingDialogData>(list.length())
            for (i in 0 until list.length()) {
                arrayList.add(MarketingDialogData(list.getJSONObject(i), langsJson))
            }

            return arrayList
        }
    }

}
