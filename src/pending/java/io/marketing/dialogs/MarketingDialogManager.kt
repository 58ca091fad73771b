/*
 * Decides whether to show a marketing dialog fragment or, failing that, a feedback dialog, using a
 * list of dialog entries fetched over the network or cached as JSON in SharedPreferences.
 * checkDialog is the entry point: it refetches when the last fetch is over six hours old,
 * otherwise it reads the cache once the global show interval has passed, and both paths end in
 * checkDialogConditions. The companion helpers keep the shown ids, per-dialog show counts and
 * times, and the last global show time in preferences, and these are read back to filter entries.
 * Background work runs on the io scheduler and delivers results on the main thread, with
 * subscriptions held in a CompositeDisposable that ON_STOP disposes along with pending handler
 * callbacks.
 */
package io.marketing.dialogs

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONException

/**
 * showIntervalMillis defaults to 2 * 60 * 60 * 1000 = 7,200,000 ms, the minimum gap after any
 * dialog was shown. maxShowCount caps how often one dialog repeats while licenseState is 0.
 */
class MarketingDialogManager(
        val activity: AppCompatActivity,
        val preferences: SharedPreferences,
        private val appId: Int,
        val dataSupplier: DataSupplier,
        private val feedbackThreshold: Int = 3,
        private val showIntervalMillis: Long = 2 * 60 * 60 * 1000L,
        private val maxShowCount: Int = 2
) {

    /**
     * This is nullable and rebuilt lazily before each subscription because ON_STOP disposes and
     * nulls it, and a disposed CompositeDisposable would immediately dispose anything added later.
     */
    private var disposables: CompositeDisposable? = null
    private val handler = Handler()
    private val api = DialogApi(appId)
    private val appContext = activity.applicationContext
    /**
     * Holds an entry whose userEvents is "select_menu" until showPendingDialog is called.
     */
    private var pendingData: MarketingDialogData? = null


    init {
        // On start, a fragment restored by the fragment manager gets its link handler again,
        // because the arguments bundle carries only the item, lang and app id, not the handler.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event === Lifecycle.Event.ON_START) {
                (activity.supportFragmentManager.findFragmentByTag("MarketingDialog") as MarketingDialogFragment?)?.setLinkHandler(dataSupplier::fireCustomEvent)
            } else if (event === Lifecycle.Event.ON_STOP) {
                Log.d("marketing_dialog", "onStop call dispose")
                disposables?.dispose()
                disposables = null
                // Passing null removes every pending callback and message on this handler.
                handler.removeCallbacksAndMessages(null)
            }
        })
    }

    private fun showDialog(data: MarketingDialogData) {
        Log.d("marketing_dialog", "show acme dialog id = " + data.id)
        // The tag check keeps a second fragment from stacking on a visible one, and it means
        // recordShown runs only when a dialog is really added.
        val dialogExists = activity.supportFragmentManager.findFragmentByTag("MarketingDialog") != null
        if (!dialogExists) {
            recordShown(data.id, preferences)
            startMarketingDialog(data)
        }
    }

    /**
     * Reads and parses the cached JSON off the main thread. Any error, including an empty cache,
     * reaches the error callback, which shows the feedback dialog instead of calling onLoaded.
     */
    private fun loadDataFromPrefs(onLoaded: (ArrayList<MarketingDialogData>) -> Unit) {
        if (disposables == null) {
            disposables = CompositeDisposable()
        }

        disposables?.add(Observable.fromCallable {
            val json = preferences.getString("landaria_dialog_json", "")
            Log.d("marketing_dialog", "got marketing dialog json $json")

            if (TextUtils.isEmpty(json)) {
                throw IllegalStateException("json saved string is null")
            }

            try {
                MarketingDialogData.parseList(json)
            } catch (ex: JSONException) {
                // Malformed JSON is removed synchronously before rethrowing, so the next run finds
                // an empty cache instead of failing to parse again.
                preferences.edit().remove("landaria_dialog_json").commit()
                throw ex
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    Log.e("marketing_dialog", "checkDialogConditions")
                    onLoaded.invoke(data)
                }, { throwable ->
                    showFeedbackDialog()
                    Log.e("marketing_dialog", "error happened in CheckDialogConditions", throwable)
                }))
    }

    /**
     * A null or 0 interval means an already shown dialog never repeats. As a side effect, a
     * missing show count is seeded as 1.
     */
    private fun shouldShowDialog(dialogId: Int, intervalDays: Int?): Boolean {
        if (intervalDays == null || intervalDays == 0) return false
        val lastShowTime = getLastShowTime(preferences, dialogId)
        var showCount = preferences.getInt("show_dialog_ones_$dialogId", 0)
        if (showCount == 0) {
            preferences.edit().putInt("show_dialog_ones_$dialogId", 1).apply()
            showCount = 1
        }
        // without a stored show time only the current time is recorded
        if (lastShowTime == 0L) {
            preferences.edit().putLong("show_dialog_time_$dialogId", System.currentTimeMillis()).apply()
            return false
        }

        // Example: interval 7, last shown 8 days ago, showCount 1, maxShowCount 2 gives true. With
        // showCount 2 and licenseState 0 it gives false, and any nonzero licenseState lifts the
        // cap.
        return lastShowTime + DialogUtils.daysToMillis(intervalDays) < System.currentTimeMillis() && (showCount < maxShowCount || dataSupplier.licenseState != 0)
    }

    /**
     * Walks entries in list order and stops at the first one that qualifies. Returns whether one
     * was chosen, and shows the feedback dialog when none was.
     */
    private fun checkDialogConditions(data: ArrayList<MarketingDialogData>): Boolean {
        var showSmth = false
        val shownIds = getShownIds(preferences)
        Log.d("marketing_dialog", "checkDialogConditions call " + data.size + " shownIds = " + shownIds)
        for (dialogData in data) {
            if (shownIds.contains(dialogData.id) && !shouldShowDialog(dialogData.id, dialogData.interval)) {
                Log.d("marketing_dialog", "don't show dialog because it was already shown = " + dialogData.id)
                continue
            }
            // The days since first open are passed to needShowRightNow for each entry.
            val days = DialogUtils.daysSinceFirstOpen(preferences, true)
            if (dialogData.needShowRightNow(days, dataSupplier, appContext)) {
                if ("select_menu" == dialogData.userEvents) {
                    // This entry is kept for showPendingDialog and not shown now, yet it still
                    // counts as chosen, so no feedback dialog appears.
                    pendingData = dialogData
                    showSmth = true
                    break
                }
                val processUserEventResult = dataSupplier.processUserEvent(dialogData.userEvents)
                Log.d("marketing_dialog", "need to showdialog! processUserEventResult = $processUserEventResult")
                // 1 skips this dialog, 2 and 3 show it, any other result ends the search
                if (processUserEventResult == 1) {
                    continue
                }

                if (processUserEventResult == 2 || processUserEventResult == 3) {
                    showDialog(dialogData)
                }
                // Results other than 1, 2 and 3 also end the loop as chosen, so the feedback
                // dialog is skipped even though nothing was shown.
                showSmth = true
                break
            }
        }
        Log.d("marketing_dialog", "checkDialogConditions data.size = " + data.size + " showSmth = " + showSmth)
        if (!showSmth) {
            showFeedbackDialog()
        }
        return showSmth
    }

    private fun startMarketingDialog(data: MarketingDialogData) {
        val marketingDialog = MarketingDialogFragment()
        val args = Bundle()
        args.putParcelable("item", data)
        args.putString("lang", dataSupplier.lang)
        args.putInt("app_id", appId)
        marketingDialog.arguments = args
        marketingDialog.show(activity.supportFragmentManager, "MarketingDialog")
        Log.d("marketing_dialog", "show marketing dialog $data")

        // The handler is set on the new instance directly, and the ON_START observer sets it again
        // on a recreated one.
        marketingDialog.setLinkHandler(dataSupplier::fireCustomEvent)
    }

    private fun checkDialogConditionsFromPref() {
        Log.d("marketing_dialog", "checkDialogConditionsFromPref call, rightTime = " + isIntervalPassed(preferences, showIntervalMillis))
        // Example with the default interval: a dialog shown at time T and a check at T + 1h
        // returns here without loading the cache.
        if (!isIntervalPassed(preferences, showIntervalMillis)) return

        loadDataFromPrefs { checkDialogConditions(it) }
    }

    /**
     * Returns a cold Observable, so nothing runs until it is subscribed. A fetch or parse failure
     * throws before the cache is written, which leaves the previous JSON in place.
     */
    private fun getDataFromNet(): Observable<ArrayList<MarketingDialogData>> {
        return Observable.fromCallable {
            val s = api.fetchDialogs(false)

            val list = MarketingDialogData.parseList(s)
            val shownIds = getShownIds(preferences)
            Log.d("marketing_dialog", "load marketing dialog request, shownIds = $shownIds")

            //загружаем картинки
            for (data in list) {
                if (shownIds.contains(data.id)) continue
                for (content in data.contents) {
                    val img = content.img
                    if (TextUtils.isEmpty(img)) continue
                    val slashIndex = img.lastIndexOf('/')
                    if (slashIndex == -1) continue
                    // Files are named after the last URL segment, so ".../promo/banner.png" is
                    // saved as "banner.png", and a file that already exists is not downloaded
                    // again.
                    val imgName = img.substring(slashIndex + 1)
                    if (!appContext.getFileStreamPath(imgName).exists()) {
                        try {
                            DialogUtils.downloadToStream(img, api.okHttpClientDefault) { appContext.openFileOutput(imgName, Context.MODE_PRIVATE) }
                        } catch (e: Exception) {
                            // A failed image is only logged, so one bad image does not stop the
                            // list from being cached.
                            Log.e("marketing_dialog", "error getting marketing data", e)
                        }

                    }
                }
            }

            // check_dialog_last_time drives the six-hour refetch check in checkDialog.
            preferences.edit().putString("landaria_dialog_json", s).putLong("check_dialog_last_time", System.currentTimeMillis()).commit()

            list
        }
    }

    fun showFeedbackDialog() {
        if (FeedbackHelper.shouldShowFeedback(feedbackThreshold, appContext)) {
            val feedback = FeedbackHelper.FeedbackDialog(activity)
            feedback.setRating(5f)
            // The send runs on the io thread with an empty error handler, and it is not added to
            // disposables, so ON_STOP does not cancel it.
            feedback.setFeedbackListener { feedbackText, message, rating ->
                Completable.fromAction { api.sendFeedback(feedbackText, message, rating, appContext) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({}) {}
            }
            feedback.build().show()
        } else {
            dataSupplier.onNothingToShow()
        }
    }

    /**
     * Ids below 1 are ignored. A cached entry is checked with Int.MAX_VALUE as the day count,
     * while an entry found only after a network fetch is checked with the real days since first
     * open. Neither path looks at shown ids or intervals.
     */
    fun openSpecificDialog(dialogId: Int) {
        if (dialogId < 1) return
        val onLoaded: (ArrayList<MarketingDialogData>) -> Unit = {
            var data = it.firstOrNull { it.id == dialogId }
            if (data == null) {
                if (disposables == null) {
                    disposables = CompositeDisposable()
                }
                disposables?.add(getDataFromNet()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            data = it.firstOrNull { it.id == dialogId }
                            if (data?.needShowRightNow(DialogUtils.daysSinceFirstOpen(preferences, true), dataSupplier, appContext) == true) {
                                showDialog(data!!)
                            }
                        }, {
                            Log.e("marketing_dialog", "error getting marketing data", it)
                        }))
            } else if (data!!.needShowRightNow(Int.MAX_VALUE, dataSupplier, appContext))
                showDialog(data!!)
        }
        // With an empty cache, onLoaded runs at once with an empty list, which goes straight to
        // the network fetch. A failed cache load shows the feedback dialog instead.
        if (TextUtils.isEmpty(preferences.getString("landaria_dialog_json", ""))) onLoaded(ArrayList()) else loadDataFromPrefs(onLoaded)
    }

    fun checkDialog(loadOnly: Boolean, checkIntent: Boolean) {
        Log.d("marketing_dialog", "check dialog request only load  = $loadOnly licenseState = ${dataSupplier.licenseState}")

        // handleIntent runs even when loadOnly is true and may open a URL or dialog, but only a
        // non-loadOnly call stops here.
        if (checkIntent && handleIntent(activity.intent) && !loadOnly) {
            return //если переданный интент укызвает на диалог то показывать другие не надо
        }

        if (dataSupplier.licenseState == -1) return

        val time = preferences.getLong("check_dialog_last_time", 0)
        // 6 * 3600000 ms is six hours since the last successful fetch.
        if (time + 6 * 3600000 < System.currentTimeMillis()) {
            if (disposables == null) {
                disposables = CompositeDisposable()
            }
            disposables?.add(
                    getDataFromNet()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ data ->
                                if (!loadOnly) checkDialogConditions(data)
                            }, {
                                Log.e("marketing_dialog", "error getting marketing data", it)
                                // After a network error, a normal check falls back to the cached
                                // list, while a load-only call just stops.
                                if (loadOnly) return@subscribe
                                checkDialogConditionsFromPref()
                            }))

        } else {
            if (loadOnly) return
            checkDialogConditionsFromPref()
        }
    }

    fun handleIntent(intent: Intent?): Boolean {
        val params = DialogUtils.parseNotificationIntent(intent, preferences)
                ?: return false
        // A URL takes precedence over a dialog id. Replacing the activity intent with an empty one
        // keeps the same notification from being handled again on a later check.
        params.url?.let {
            activity.startActivity(DialogUtils.createViewIntent(it))
            activity.intent = Intent()
            return true
        }
        if (params.dialogId != 0) {
            openSpecificDialog(params.dialogId)
            activity.intent = Intent()
            return true
        }
        return false
    }

    fun showPendingDialog() {
        pendingData?.let {
            // Going through showDialog records the show, unless a marketing dialog fragment is
            // already present, in which case nothing is shown or recorded and the entry is still
            // cleared.
            showDialog(it)
            pendingData = null
        }
    }

    companion object {
        fun getLastShowTime(pref: SharedPreferences, id: Int) = pref.getLong("show_dialog_time_$id", 0)

        /**
         * Appends to a comma list, for example "4,7" plus 9 gives "4,7,9". It also sets the
         * per-dialog time, increments the per-dialog count, and sets the global last show time
         * read by isIntervalPassed.
         */
        fun recordShown(id: Int, pref: SharedPreferences) {
            val old = pref.getString("show_dialog_ids_0", null)
            val editor = pref.edit()

            if (TextUtils.isEmpty(old))
                editor.putString("show_dialog_ids_0", id.toString())
            else
                editor.putString("show_dialog_ids_0", "$old,$id")

            editor.putLong("show_dialog_time_$id", System.currentTimeMillis()).putInt("show_dialog_ones_$id", pref.getInt("show_dialog_ones_$id", 0) + 1).putLong("show_dialog_last_time", System.currentTimeMillis()).apply()
        }

        fun clearState(pref: SharedPreferences) {
            // Per-dialog time and count keys and time_on_first_open are left in place.
            pref.edit().remove("show_dialog_ids_0").remove("show_dialog_last_time").remove("check_dialog_last_time").remove("landaria_dialog_json").apply()
        }

        fun isIntervalPassed(pref: SharedPreferences, interval: Long): Boolean {
            // An interval of 0 always passes, and with no stored show time 0 + interval is already
            // below the current time.
            return if (interval == 0L) {
                true
            } else pref.getLong("show_dialog_last_time", 0) + interval < System.currentTimeMillis()
        }

        fun checkFirstOpen(pref: SharedPreferences): Boolean {
            // Returns true only on the first call, which records the first-open time.
            val firstOpen = pref.contains("time_on_first_open")
            if (!firstOpen) {
                pref.edit().putLong("time_on_first_open", System.currentTimeMillis()).apply()
                return true
            }
            return false
        }

        fun getShownIds(pref: SharedPreferences): Set<Int> {
            val set = HashSet<Int>()
            val old = pref.getString("show_dialog_ids_0", null)
            if (!TextUtils.isEmpty(old)) {
                // Example: "4,,x,7," splits to ["4","","x","7",""], dropLastWhile removes the
                // trailing "", and the unparseable pieces are skipped, giving {4, 7}. The set
                // collapses duplicate ids.
                val oldArray = old!!.split(",").dropLastWhile { s -> s.isEmpty() }.toTypedArray()
                for (aList in oldArray) {
                    try {
                        set.add(Integer.parseInt(aList))
                    } catch (e: NumberFormatException) {
                        //ignore
                    }
                }
            }
            return set
        }
    }
}
