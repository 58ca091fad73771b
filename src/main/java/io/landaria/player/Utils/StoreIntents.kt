package io.landaria.player.Utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.speech.RecognizerIntent
import android.text.TextUtils
import io.landaria.player.Services.CommonReceiver

object StoreIntents {

    fun createImagePickIntent(): Intent {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
            return Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        val intentImage = Intent(Intent.ACTION_GET_CONTENT)
        intentImage.type = "image/*"
        return intentImage
    }

    fun createSpeechIntent(title: String): Intent {
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        i.putExtra(RecognizerIntent.EXTRA_PROMPT, title)
        return i
    }

    fun createViewIntent(url: String): Intent {
        val guardUrl = when {
            !TextUtils.isEmpty(url) && !url.contains("://") -> "http://$url"
            else -> url
        }

        return Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(guardUrl)
        }
    }

    fun openUrl(activity: Activity, url: String, showTracks: Boolean, optionalParameters: Map<String, String>? = null) {
        // Given optionalParameters, showTracks is ignored. startActivitySafe turns a missing
        // browser into a toast.
        when (optionalParameters) {
            null -> when (showTracks) {
                true -> CommonReceiver.buildReferrerUrl(url)
                false -> url
            }
            else -> url.addReferralToUrl(optionalParameters)
        }.let { createViewIntent(it).also { activity.startActivitySafe(it) } }
    }

    fun openAppInStore(activity: Activity, appPackageName: String, showTracks: Boolean, optionalParameters: Map<String, String>? = null) {
        openAppPage(activity, appPackageName, buildPlayStoreUrl(appPackageName), showTracks, optionalParameters)
    }

    private fun buildPlayStoreUrl(packageName: String) = "https://play.google.com/store/apps/details?id=$packageName"

    private fun buildMarketIntent(packageName: String, showTracks: Boolean, optionalParameters: Map<String, String>?): Intent {
        val result = "market://details?id=$packageName".let {
            when (optionalParameters) {
                null -> when (showTracks) {
                    true -> CommonReceiver.buildReferrerUrl(it)
                    false -> it
                }
                else -> it.addReferralToUrl(optionalParameters)
            }
        }

        return Intent(Intent.ACTION_VIEW, Uri.parse(result))
    }

    fun openAppPage(activity: Activity, appPackageName: String, siteUrl: String, showTracks: Boolean, optionalParameters: Map<String, String>?) {
        val intent = buildMarketIntent(appPackageName, showTracks, optionalParameters)

        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The fallback passes no optionalParameters, so the web link is tagged only by
            // showTracks.
            openUrl(activity, siteUrl, showTracks)
        }
    }

    fun isIntentResolvable(context: Context, intent: Intent): Boolean {
        val packageManager = context.packageManager ?: return false
        // MATCH_DEFAULT_ONLY counts only activities accepting CATEGORY_DEFAULT; a missing package
        // manager gives false.
        return packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size > 0
    }
}
