/*
 * Holds the signed-in account (token, user id, name, avatar URL) and persists it as Moshi JSON in
 * secure preferences under one key. load lazily creates one shared instance from that JSON and
 * falls back to an empty account when the JSON is absent or unreadable. updateProfile fills the
 * account, saves it, logs authorization to analytics and prefetches the avatar. logout replaces
 * the instance with an empty account and saves it, which overwrites the stored JSON.
 */
package io.landaria.player.vk.data

import android.net.Uri
import android.text.TextUtils
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.moshi.Json
import io.landaria.player.Apis.LandariaApi
import io.landaria.player.App
import io.landaria.player.Helpers.securePreferences
import io.landaria.player.vk.api.model.Profile
import java.io.IOException

class VkAccount {

    @Json(name = "access_token")
    private var accessToken: String? = null
    @Json(name = "userId")
    var userId: Long = 0
        private set
    @Json(name = "display_name")
    lateinit var displayName: String
    @Json(name = "avatar_url")
    lateinit var avatarUrl: String

    /**
     * Authorization depends only on a non-blank token; userId is not checked.
     */
    val isAuthorized: Boolean
        get() = !accessToken.isNullOrBlank()

    fun updateProfile(profile: Profile, accessToken: String, userId: Long) {
        displayName = profile.name ?: ""
        profile.sex.ordinal
        avatarUrl = profile.avatarUrl ?: ""
        this.accessToken = accessToken
        this.userId = userId
        // The save runs before the analytics and prefetch steps, so the account is stored even if
        // those later steps throw.
        save()
        logAuthorization(userId)
        Fresco.getImagePipeline().prefetchToDiskCache(
                ImageRequest.fromUri(Uri.parse(avatarUrl)), null
        )
    }

    fun save() {
        val accountForJsonAdapter = LandariaApi.getMoshi().adapter(VkAccount::class.java)
        val json = accountForJsonAdapter.toJson(this)
        securePreferences().putString(PREFS_KEY, json)
    }

    companion object {
        private val PREFS_KEY = "vk_account_data4"
        private var instance: VkAccount? = null

        fun load(): VkAccount {
            // The instance is cached after the first call, so later calls ignore changes made to
            // preferences outside this class.
            if (instance == null) {
                val accountForPrefs = securePreferences().getString(PREFS_KEY)

                this.instance =
                        if (!TextUtils.isEmpty(accountForPrefs)) {
                            try {
                                val accountForJsonAdapter = LandariaApi.getMoshi().adapter(VkAccount::class.java)
                                // fromJson returns null for a JSON null, which is replaced here by
                                // an empty account.
                                accountForJsonAdapter.fromJson(accountForPrefs!!) ?: VkAccount()
                            } catch (e: IOException) {
                                VkAccount()
                            }
                        } else VkAccount()
            }
            return instance!!
        }

        fun logAuthorization(userId: Long) {
            val analytics = FirebaseAnalytics.getInstance(App.instance)
            // The analytics user id is set only for a nonzero id; the property records "false" for
            // 0 and "true" otherwise.
            if (userId != 0L) {
                analytics.setUserId(userId.toString())
            }
            analytics.setUserProperty("vk_authorization", if (userId == 0L) "false" else "true")
        }

        fun logout() {
            instance = VkAccount()
            instance?.save()
        }
    }
}
