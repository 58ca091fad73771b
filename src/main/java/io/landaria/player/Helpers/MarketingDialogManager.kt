/*
 * Decides which server-supplied marketing dialog MainActivity shows, and when. checkDialogRequest
 * fetches the dialog list from LandariaApi once more than MainActivity.daysToMillis(1) has passed
 * since the last successful fetch and the device is online. It pre-downloads images for unseen
 * dialogs into app-private files and caches the raw JSON in preferences; when no fetch is due, it
 * parses the cached JSON instead. handleDialogList acts on the first eligible unseen dialog,
 * records its id in a comma-separated preference string and starts MarketingDialogActivity, or
 * else runs a one-time showcase. If the activity is not resumed, the check waits for the next
 * ON_RESUME.
 */
package io.landaria.player.Helpers

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.landaria.player.Activities.MarketingDialogActivity
import io.landaria.player.Activities.ShowCaseDialog
import io.landaria.player.App
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Datas.MarketingDialogData
import io.landaria.player.Datas.enums.ResolvedLicense
import io.landaria.player.MainActivity
import io.landaria.player.PromoAcceptedCheck
import io.landaria.player.Utils.Async
import io.landaria.player.Utils.CoverUtils
import io.landaria.player.Utils.DeviceUtils
import io.marketing.dialogs.DialogUtils
import org.json.JSONException
import java.util.concurrent.Callable

/**
 * Bound to one MainActivity, whose lifecycle drives the deferred check and disposes async work on
 * ON_DESTROY.
 */
class MarketingDialogManager(private val activity: MainActivity) {

    /**
     * Set when handleDialogList ran while the activity was not resumed; the next ON_RESUME clears
     * it and reloads from the cached JSON.
     */
    private var externalDialogCheck = false
    /**
     * A dialog waiting for showPendingDialog; it is not recorded as shown until then.
     */
    private var pendingDialog: MarketingDialogData? = null

    init {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (externalDialogCheck) {
                    externalDialogCheck = false
                    val res = App.instance.license
                    // A null license counts as Locked, and the deferred check is dropped; the flag
                    // is already cleared, so later resumes do not retry.
                    if (res == null || res == ResolvedLicense.Locked) {
                        return@LifecycleEventObserver
                    }
                    loadDialogsFromPrefs(App.preferences)
                }
            }
        })
    }


    private fun loadDialogsFromPrefs(prefs: SharedPreferences) {
        AppLogger.debug("stelliodialog: checkDialogConditionsFromPref call")
        Async.fromCallable(Callable {
            val json = prefs.getString(jsonKey, "")
            // An empty or missing cache becomes an error, so the error branch runs the showcase
            // fallback instead of showing anything.
            if (TextUtils.isEmpty(json)) {
                throw IllegalStateException("json saved string is null")
            }
            try {
                MarketingDialogData.parseJson(json!!)
            } catch (e: JSONException) {
                // Corrupt JSON is removed, so the next load does not fail on the same data; commit
                // writes synchronously before the exception propagates.
                prefs.edit().remove(jsonKey).commit()
                throw e
            }
        }).compose(activity.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
            .subscribe({ list ->
                handleDialogList(list)
            }, {
                // Any failure here, such as an empty cache or bad JSON, ends in the showcase
                // fallback.
                runShowCaseFallback()
            })
    }


    private fun showDialog(data: MarketingDialogData) {
        AppLogger.debug("stelliodialog: show landaria dialog id = ${data.id}")
        // The id is saved before the activity starts, so the dialog counts as shown even if the
        // user backs out at once.
        saveShownId(data.id)
        startMarketingDialogActivity(data)
    }

    private fun handleDialogList(list: ArrayList<MarketingDialogData>) {
        var dialogCreated = false
        // When not resumed, no dialog is chosen; externalDialogCheck makes the ON_RESUME observer
        // repeat the load from preferences.
        if (activity.isActivityResumed()) {
            val set = getShownIds()
            val res = App.instance.license ?: ResolvedLicense.Locked
            for (d in list) {
                if (d.id !in set) {
                    // The day count from DialogUtils.daysSinceFirstOpen and the license decide
                    // eligibility through canShow.
                    val curId = DialogUtils.daysSinceFirstOpen(App.preferences, true)
                    // Only the first dialog passing these checks is acted on, so list order sets
                    // priority; joinVkGroup dialogs are never chosen here.
                    if (d.canShow(curId, res) && d.userEvents != MarketingDialogData.joinVkGroup) {
                        if (d.userEvents == MarketingDialogData.selectMenu) {
                            // A selectMenu dialog is parked rather than shown, yet it still stops
                            // the loop and suppresses the fallback.
                            pendingDialog = d
                        } else if (d.userEvents == MarketingDialogData.thegrandUnlocked) {
                            // A thegrandUnlocked dialog shows only when the promo is accepted.
                            // Otherwise it still ends the loop but is not recorded, so a later
                            // check can choose it again.
                            if (checkSecureToken()) {
                                showDialog(d)
                            }
                        } else {
                            showDialog(d)
                        }
                        dialogCreated = true
                        break
                    }
                } else {
                    AppLogger.debug("stelliodialog: don't show dialog because it was already shown = ${d.id}")
                }
            }
            // The showcase runs only when no dialog matched.
            if (!dialogCreated) {
                runShowCaseFallback()
            }
        } else
            externalDialogCheck = true

    }

    /**
     * Shows and clears the parked dialog; does nothing when none is parked.
     */
    fun showPendingDialog() {
        pendingDialog?.let {
            showDialog(it)
            pendingDialog = null
        }
    }

    private fun startMarketingDialogActivity(data: MarketingDialogData) {
        // A result carrying MarketingDialogActivity.openPurchaseKey makes MainActivity open the buy screen.
        activity.startActivityForResult(Intent(activity, MarketingDialogActivity::class.java).putExtra("icon", data), 0)
    }


    /**
     * Runs only while showCaseKey is false, and sets it before showing, so repeated failures or
     * empty lists show the showcase at most once.
     */
    private fun runShowCaseFallback() {
        if (!App.preferences.getBoolean(MainActivity.showCaseKey, false)) {
            App.preferences
                .edit()
                .putBoolean(MainActivity.showCaseKey, true)
                .apply()
            activity.showShowCase(ShowCaseDialog.ShowCaseMode.StartUpList)
        }
    }

    private fun checkSecureToken(): Boolean {
        return PromoAcceptedCheck.isPromoAccepted()
    }

    /**
     * True from a loadOnly request until the delayed timer or consumeWaiting fires; whichever
     * comes first clears it, so the load happens once.
     */
    private var isWaitingDelayed = false

    /**
     * Returns true when it cut the delay short and loaded the cached dialogs immediately.
     */
    fun consumeWaiting(): Boolean {
        if (isWaitingDelayed) {
            isWaitingDelayed = false
            loadDialogsFromPrefs(App.preferences)
            return true
        }
        return false
    }

    /**
     * With loadOnly, it fetches and caches without showing, and schedules a load from preferences
     * after dialogCheckIntervalMs. Without it, it shows right after the fetch, or loads the cache
     * when no fetch is due.
     */
    fun checkDialogRequest(loadOnly: Boolean) {
        if (loadOnly) {
            isWaitingDelayed = true
            activity.handler().postDelayed({
                if (isWaitingDelayed) {
                    isWaitingDelayed = false
                    loadDialogsFromPrefs(App.preferences)
                }
            }, dialogCheckIntervalMs.toLong())
        }
        AppLogger.debug("stelliodialog: check landaria dialog request only load  = $loadOnly")
        val prefs = App.preferences
        val lastTime = prefs.getLong(lastTimeKey, 0)
        val cur = System.currentTimeMillis()

        // A lastTime of 0 (never fetched) always passes when online; a fetch at time T blocks new
        // fetches until T plus daysToMillis(1).
        if (lastTime + MainActivity.daysToMillis(1) < cur && DeviceUtils.isNetworkConnected()) {
            Async.fromCallable(Callable {
                val json = LandariaApi.getMarketingDialogs(false)
                val list = MarketingDialogData.parseJson(json)
                val set = getShownIds()
                for (data in list) {
                    // Images are pre-downloaded only for dialogs not yet shown.
                    if (data.id !in set) {
                        for (con in data.contents) {
                            val img = con.img
                            if (!TextUtils.isEmpty(img)) {
                                val index = img.lastIndexOf('/')
                                if (index != -1) {
                                    // The file name is the text after the last '/', so "x/a/b.png"
                                    // gives "b.png"; URLs without '/' are skipped, and existing
                                    // files are kept.
                                    val fileName = img.substring(index + 1)
                                    if (!App.instance.getFileStreamPath(fileName).exists()) {
                                        try {
                                            CoverUtils.download(img) {
                                                App.instance.openFileOutput(fileName,
                                                    Context.MODE_PRIVATE)
                                            }
                                        } catch (e: Exception) {
                                            // A failed image download is logged and does not abort
                                            // the fetch.
                                            AppLogger.logException(e)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The raw JSON is cached only after it parsed, so loadDialogsFromPrefs later reads
                // the same list.
                prefs.edit().putString(jsonKey, json).commit()
                return@Callable list
            }).compose(activity.bindUntilEvent(Lifecycle.Event.ON_DESTROY))
                .subscribe({ list ->
                    prefs.edit().putLong(lastTimeKey, System.currentTimeMillis()).apply()
                    // With loadOnly, showing is left to the delayed timer or consumeWaiting.
                    if (!loadOnly)
                        handleDialogList(list)
                }, { e ->
                    AppLogger.logException(e)
                    // lastTimeKey is not updated on failure, so the next request fetches again.
                    runShowCaseFallback()
                })
        } else if (!loadOnly)
            // When no fetch is due and loadOnly is set, nothing more happens here.
            loadDialogsFromPrefs(prefs)
    }

    companion object {
        // 3 minutes
        private var dialogCheckIntervalMs = 180000
        var lastTimeKey = "check_dialog_last_time"

        var jsonKey = "landaria_dialog_json"
        var shownIdsKey = "show_dialog_ids_0"

        /**
         * Appends the id to a comma-separated string, so "3,7" becomes "3,7,9"; an empty value
         * starts a new string.
         */
        fun saveShownId(id: Int) {
            val pref = App.preferences
            val strArray = pref.getString(shownIdsKey, null)
            if (TextUtils.isEmpty(strArray)) {
                pref.edit()
                    .putString(shownIdsKey, id.toString())
                    .apply()
            } else {
                pref.edit()
                    .putString(shownIdsKey, "$strArray,$id")
                    .apply()
            }
        }

        /**
         * Forgets the cached list, the fetch time and the shown ids, so every dialog can show again.
         */
        fun reset(prefs: SharedPreferences) {
            prefs.edit().remove(jsonKey).remove(lastTimeKey).remove(shownIdsKey).apply()
        }

        /**
         * A dialog disabled from a notification counts as shown.
         */
        fun disableDialog(id: Int) {
            // Skips ids that are already stored.
            if (id !in getShownIds()) saveShownId(id)
        }

        fun getShownIds(): Set<Int> {
            val set = HashSet<Int>()
            val strArray = App.preferences.getString(shownIdsKey, null)
            if (!TextUtils.isEmpty(strArray)) {
                // Trailing empty pieces are dropped and non-numeric pieces are skipped, so
                // "3,,x,7" yields {3, 7}.
                val integers = strArray!!.split(",".toRegex())
                    .dropLastWhile { it.isEmpty() }
                for (str in integers)
                    try {
                        set.add(str.toInt())
                    } catch (ignore: NumberFormatException) {
                    }
            }
            return set
        }
    }

}
